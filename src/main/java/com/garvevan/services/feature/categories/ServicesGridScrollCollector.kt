/*
 * Collects pairs of a scrolling flag and the last visible index. Once the user has scrolled, it
 * calls onLoadMore near the end, as long as no load, refresh or error is pending.
 */
package com.garvevan.services.feature.categories

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ServicesGridScrollCollector(
    private val hasMore: Boolean,
    private val loading: Boolean,
    private val refreshing: Boolean,
    private val error: String?,
    private val rows: List<List<CategoryService>>,
    private val onLoadMore: () -> Unit,
    private val hasScrolled: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (isScrolling, lastVisibleItemIndex) = value

        // Mark the user as having scrolled. Once true, it is never reset here.
        if (isScrolling) {
            hasScrolled.value = true
        }

        if (hasScrolled.value &&
            hasMore &&
            !loading &&
            !refreshing &&
            error == null
        ) {
            // Example: with 10 rows, an index of 8 or higher counts as near the bottom.
            val nearBottom = lastVisibleItemIndex >= rows.size - 2
            if (nearBottom) {
                onLoadMore()
            }
        }
    }
}
