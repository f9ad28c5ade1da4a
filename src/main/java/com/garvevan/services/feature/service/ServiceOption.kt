/*
 * A purchasable service variant with price, currency, optional badge, availability, and
 * fulfillment type defaulting to manual.
 */
package com.garvevan.services.feature.service

data class ServiceOption(
    val groupLabel: String = "",
    val fulfillmentType: String = "manual",
    val id: String,
    val title: String,
    val subtitle: String = "",
    val price: Double,
    val currency: String = "USD",
    val badgeText: String? = null,
    val isAvailable: Boolean = true
)
