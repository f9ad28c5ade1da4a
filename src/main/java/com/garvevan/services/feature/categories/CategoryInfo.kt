/*
 * Identifies and labels a category for display, as CategoriesViewModel builds it.
 */
package com.garvevan.services.feature.categories

data class CategoryInfo(
    val id: String,
    val title: String,
    val subtitle: String
)
