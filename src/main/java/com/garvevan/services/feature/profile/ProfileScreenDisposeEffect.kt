/*
 * Gives Compose a dispose callback that calls leave() on the held ProfileViewModel.
 */
package com.garvevan.services.feature.profile

import androidx.compose.runtime.DisposableEffectResult

class ProfileScreenDisposeEffect(
    private val viewModel: ProfileViewModel
) : DisposableEffectResult {
    override fun dispose() = viewModel.leave()
}
