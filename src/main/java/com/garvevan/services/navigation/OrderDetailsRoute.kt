/*
 * A serializable value carrying one orderId string; equal ids give equal instances.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class OrderDetailsRoute(
    val orderId: String
)
