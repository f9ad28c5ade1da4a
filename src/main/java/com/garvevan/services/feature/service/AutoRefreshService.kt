/*
 * Force-reloads the service every thirty seconds, starting immediately, until the calling
 * coroutine is cancelled.
 */
package com.garvevan.services.feature.service

import kotlinx.coroutines.delay

internal suspend fun autoRefreshService(
    viewModel: ServiceViewModel,
    categoryId: String,
    serviceId: String,
) {
    while (true) {
        viewModel.loadService(categoryId, serviceId, force = true)
        delay(30_000)
    }
}
