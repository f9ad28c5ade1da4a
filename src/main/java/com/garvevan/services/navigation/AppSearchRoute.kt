package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

/**
 * Takes no arguments, so one serializable object is the whole route.
 */
@Serializable
data object AppSearchRoute
