package com.garvevan.services.feature.identity

import kotlinx.coroutines.delay

// Polls the verification status every 15 seconds until cancelled.
internal suspend fun KycViewModel.pollStatusUntilCancelled() {
    // Waits before each poll, so the first check comes 15 seconds after start.
    while (true) {
        delay(15_000)
        poll()
    }
}
