package com.garvevan.services.feature.categories

import com.garvevan.services.data.remote.S7SHRemoteCategory
import com.garvevan.services.data.remote.S7SHRemoteService

/**
 * The pager's state: a fresh state is loading with no category; nextCursor is null once the last
 * page is in.
 */
data class CategoryPageState(
    val category: S7SHRemoteCategory? = null,
    val services: List<S7SHRemoteService> = emptyList(),
    val query: String = "",
    val nextCursor: String? = null,
    val total: Int = 0,
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val refreshing: Boolean = false,
    val errorMessage: String? = null
)
