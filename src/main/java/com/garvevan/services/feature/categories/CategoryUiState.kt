/*
 * Models the category screen as loading, error, empty, or content with paging and refresh flags.
 */
package com.garvevan.services.feature.categories

sealed interface CategoryUiState {
    data object Loading : CategoryUiState

    data class Error(val message: String) : CategoryUiState

    data object Empty : CategoryUiState

    /**
     * If no total is passed, it equals the list size, so two services give 2.
     */
    data class Content(
        val category: CategoryInfo,
        val services: List<CategoryService>,
        val query: String = "",
        val total: Int = services.size,
        val hasMore: Boolean = false,
        val loading: Boolean = false,
        val loadingMore: Boolean = false,
        val refreshing: Boolean = false,
        val pageError: String? = null
    ) : CategoryUiState
}
