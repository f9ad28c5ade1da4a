/*
 * Describes one package within a purchase section, with its price kept as a string.
 */
package com.garvevan.services.data.remote

/**
 * When omitted, groupLabel is empty, fulfillmentType is manual and the package is available.
 */
data class S7SHRemoteServicePackage(
    val groupLabel: String = "",
    val fulfillmentType: String = "manual",
    val isAvailable: Boolean = true,
    val id: String,
    val name: String,
    val description: String?,
    val value: String?,
    val price: String
)
