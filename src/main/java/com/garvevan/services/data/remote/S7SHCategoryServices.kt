/*
 * Groups a category's services with a paging cursor; total defaults to the list size.
 */
package com.garvevan.services.data.remote

data class S7SHCategoryServices(
    val category: S7SHRemoteCategory,
    val services: List<S7SHRemoteService>,
    val nextCursor: String? = null,
    val total: Int = services.size,
)
