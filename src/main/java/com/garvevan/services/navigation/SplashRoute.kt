/*
 * Argument-free serializable route, declared as a data object with one instance.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SplashRoute
