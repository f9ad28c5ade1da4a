/*
 * Holds one remote banner: required title, background strings and action type; optional subtitle,
 * badge, image, category slug and external URL.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteHomeBanner(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val badge: String?,
    val imageUrl: String?,
    val backgroundStart: String,
    val backgroundEnd: String,
    val actionType: String,
    val categorySlug: String?,
    val externalUrl: String?,
    val displayOrder: Int,
)
