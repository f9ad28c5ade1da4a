/*
 * Serializable route whose only argument is one string reference.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketRoute(val reference: String)
