/*
 * A named, described section wrapping a full ServiceDetails as its settings.
 */
package com.garvevan.services.feature.service

data class ServicePurchaseSection(
    val id: String,
    val name: String,
    val description: String,
    val settings: ServiceDetails
)
