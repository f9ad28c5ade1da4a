/*
 * Serializable route carrying a category id and a service id, both strings.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ServiceRoute(
    val categoryId: String,
    val serviceId: String
)
