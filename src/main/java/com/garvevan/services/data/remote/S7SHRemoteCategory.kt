/*
 * Immutable record of one remotely received category, with optional description and image.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteCategory(
    val id: Long,
    val name: String,
    val slug: String,
    val description: String?,
    val imageUrl: String?,
    val iconKey: String,
    val showOnHome: Boolean,
    val displayOrder: Int,
)
