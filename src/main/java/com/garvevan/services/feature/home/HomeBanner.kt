package com.garvevan.services.feature.home

/**
 * A home banner as the screen shows it: the remote banner without its display order. actionType
 * "category" opens categorySlug; a banner with an externalUrl opens that link.
 */
data class HomeBanner(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val badge: String?,
    val imageUrl: String?,
    val backgroundStart: String,
    val backgroundEnd: String,
    val actionType: String,
    val categorySlug: String?,
    val externalUrl: String?
)
