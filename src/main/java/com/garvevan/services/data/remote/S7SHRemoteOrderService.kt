/*
 * Holds one service's id, name and category name; iconKey falls back to "apps" when not supplied.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteOrderService(
    val id: Long,
    val name: String,
    val categoryName: String,
    val iconKey: String = "apps"
)
