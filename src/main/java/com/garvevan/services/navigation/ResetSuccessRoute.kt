/*
 * Argument-free serializable route; as a data object it has a single instance.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ResetSuccessRoute
