/*
 * Holds one service offered in a category, with its display text, price, ordering, execution mode,
 * availability and an optional fast window.
 */
package com.garvevan.services.feature.categories

import com.garvevan.services.data.remote.FastWindow

/**
 * Only id and title are required; every other field has a default.
 */
data class CategoryService(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val imageUrl: String? = null,
    val priceText: String = "",
    val displayOrder: Int = Int.MAX_VALUE,
    val executionMode: CategoryServiceExecutionMode = CategoryServiceExecutionMode.MANUAL,
    val isAvailable: Boolean = true,
    val isSpecialRequest: Boolean = false,
    val unavailableText: String = "غير متاح حالياً",
    val fastWindow: FastWindow? = null
)
