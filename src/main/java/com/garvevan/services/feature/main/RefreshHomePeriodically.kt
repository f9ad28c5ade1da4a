package com.garvevan.services.feature.main

import com.garvevan.services.feature.home.HomeViewModel

import kotlinx.coroutines.delay

// Refreshes the home data every 30 seconds until the calling scope is cancelled.
internal suspend fun refreshHomePeriodically(vm: HomeViewModel) {
    // Refreshes at once, then every 30 seconds; cancellation ends the loop at delay.
    while (true) {
        vm.refresh()
        delay(30_000)
    }
}
