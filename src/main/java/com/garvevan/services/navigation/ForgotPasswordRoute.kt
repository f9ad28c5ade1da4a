/*
 * A serializable singleton with no arguments, so every use encodes identically.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ForgotPasswordRoute
