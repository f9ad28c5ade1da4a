package com.garvevan.services.feature.categories

import kotlinx.coroutines.delay

/**
 * Reloads the category every 30 seconds, forcing a fresh load each time.
 */
internal suspend fun reloadCategoryPeriodically(
    viewModel: CategoriesViewModel,
    categoryId: String
) {
    // Never returns on its own; it ends only when the calling coroutine is cancelled, which delay
    // observes between loads.
    while (true) {
        viewModel.loadCategory(categoryId, force = true)
        delay(30_000L)
    }
}
