package com.garvevan.services.feature.search

import com.garvevan.services.data.remote.S7SHRemoteCategory
import com.garvevan.services.data.remote.S7SHRemoteService

/**
 * Search results for the latest query, with the category list used to browse and to place a
 * result under its category.
 */
data class GlobalSearchApiState(
    val results: List<S7SHRemoteService> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val categories: List<S7SHRemoteCategory> = emptyList()
)
