/*
 * Describes one trust item by title, icon key and display order.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteHomeTrustItem(
    val id: Long,
    val title: String,
    val iconKey: String,
    val displayOrder: Int,
)
