/*
 * Serializable route whose only argument is one string destination.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class VerifyCodeRoute(val destination: String)
