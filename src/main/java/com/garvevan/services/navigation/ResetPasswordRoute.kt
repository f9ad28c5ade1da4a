/*
 * Serializable singleton with no arguments, so one shared instance serves every use and its
 * toString prints its name.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ResetPasswordRoute
