package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

/**
 * categoryId is the route's only argument and travels as a string.
 */
@Serializable
data class CategoryRoute(val categoryId: String)
