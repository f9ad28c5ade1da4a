/*
 * Suspending callback that ignores the given scope and refreshes the view model with loading
 * shown.
 */
package com.garvevan.services.feature.wallet

import kotlinx.coroutines.CoroutineScope

internal class RefreshAction(private val vm: SupportCenterViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.refresh(showLoading = true)
    }
}
