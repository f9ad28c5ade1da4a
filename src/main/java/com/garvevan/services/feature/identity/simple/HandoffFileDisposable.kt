/*
 * Deletes the file when the effect leaves, unless the handed-off state shows the file was passed
 * on.
 */
package com.garvevan.services.feature.identity.simple

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

class HandoffFileDisposable(
    private val file: File,
    private val handedOffState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        if (!handedOffState.value) file.delete()
    }
}
