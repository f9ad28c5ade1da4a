package com.garvevan.services.feature.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Refreshes once immediately, then repeats every 5 s while a reference is tracked, else 12 s.
 */
internal suspend fun refreshShamCashLoop(model: ShamCashViewModel, entranceChecked: MutableState<Boolean>) {
    model.refresh()
    while (true) {
        // Set after the first refresh completes, so entrance checks see loaded data.
        entranceChecked.value = true
        // Poll faster while a payment reference is being tracked
        delay(if (model.trackedReference != null) 5_000L else 12_000L)
        model.refresh()
    }
}
