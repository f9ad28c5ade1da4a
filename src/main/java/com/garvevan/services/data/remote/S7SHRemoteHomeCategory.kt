/*
 * Category entry for the home payload; unlike S7SHRemoteCategory, it has no image or showOnHome
 * field.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteHomeCategory(
    val id: Long,
    val name: String,
    val slug: String,
    val description: String?,
    val iconKey: String,
    val displayOrder: Int,
)
