/*
 * Describes one social link; url is nullable, unlike the other fields.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteHomeSocialLink(
    val id: Long,
    val platform: String,
    val title: String,
    val url: String?,
    val displayOrder: Int,
)
