/*
 * Serializable type with one required Int id; it has no default, so every caller must pass it.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodRoute(
    val id: Int,
)
