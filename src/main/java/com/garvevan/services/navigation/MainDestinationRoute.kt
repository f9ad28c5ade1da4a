/*
 * A serializable value pairing a page string with a drawer flag that defaults to false when
 * omitted.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class MainDestinationRoute(
    val page: String,
    val openDrawer: Boolean = false
)
