/*
 * Serializable data class holding category and service ids, an optional selectedOptionId that
 * defaults to null, and a required payloadJson string.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class OrderReviewRoute(
    val categoryId: String,
    val serviceId: String,
    val selectedOptionId: String? = null,
    val payloadJson: String,
)
