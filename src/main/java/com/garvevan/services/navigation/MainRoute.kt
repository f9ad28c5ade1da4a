/*
 * A serializable singleton with no fields; equality and toString come from being a data object.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MainRoute
