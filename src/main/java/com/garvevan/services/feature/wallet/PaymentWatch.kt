package com.garvevan.services.feature.wallet

import kotlinx.coroutines.delay

// Refreshes the payment state every six seconds until cancelled.
internal suspend fun pollPayments(vm: PaymentWatchViewModel) {
    while (true) {
        vm.refresh()
        // The delay suspends cancellably, so cancelling the calling coroutine ends the loop here
        // or inside refresh.
        delay(6_000)
    }
}
