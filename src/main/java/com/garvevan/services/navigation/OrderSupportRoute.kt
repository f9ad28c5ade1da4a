/*
 * Serializable type with one required reference string; it has no default, so every instance must
 * supply it.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class OrderSupportRoute(
    val reference: String,
)
