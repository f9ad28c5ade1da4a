/*
 * A named purchase choice pairing an order mode with availability.
 */
package com.garvevan.services.feature.service

data class ServicePurchaseChoice(
    val id: String,
    val name: String,
    val mode: ServiceOrderMode,
    val available: Boolean
)
