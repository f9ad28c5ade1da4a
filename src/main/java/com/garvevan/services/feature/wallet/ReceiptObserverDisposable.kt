/*
 * On disposal, removes the lifecycle observer and clears the shared active receipt reference. The
 * reference is cleared only when it still equals this one, so a different reference set in the
 * meantime is kept.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ReceiptObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val reference: String
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        if (FundingReceiptSignals.activeReference.value == reference) {
            FundingReceiptSignals.activeReference.value = null
        }
    }
}
