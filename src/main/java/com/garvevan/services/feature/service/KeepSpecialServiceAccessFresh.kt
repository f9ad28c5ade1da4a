/*
 * Refreshes special-service access at once, then every twelve seconds until the coroutine is
 * cancelled.
 */
package com.garvevan.services.feature.service

import kotlinx.coroutines.delay

internal suspend fun keepSpecialServiceAccessFresh(vm: SpecialServiceRequestViewModel) {
    vm.refreshAccess()
    while (true) {
        delay(12_000)
        vm.refreshAccess()
    }
}
