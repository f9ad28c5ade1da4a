/*
 * Calls the view model's leavePaymentScreen when the Compose effect that returned it is disposed.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class LeavePaymentDisposable(private val vm: ShamCashViewModel) : DisposableEffectResult {
    override fun dispose() = vm.leavePaymentScreen()
}
