package com.garvevan.services.feature.home

/**
 * A home category tile; slug is the id the category page opens with.
 */
data class HomeCategory(
    val slug: String,
    val name: String,
    val description: String,
    val iconKey: String
)
