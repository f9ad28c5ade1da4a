/*
 * Serializable singleton with no arguments; as a data object it compares equal to itself and its
 * toString prints its name.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data object RegisterRoute
