/*
 * Holds one social link for display; symbol and url are optional.
 */
package com.garvevan.services.feature.home

data class SocialPlatform(
    val id: String,
    val title: String,
    val symbol: String = "",
    val url: String? = null
)
