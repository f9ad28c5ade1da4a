/*
 * Immutable outcome of a health check: a status flag and a message.
 */
package com.garvevan.services.core.network

data class S7SHApiHealthResult(
    val ok: Boolean,
    val message: String
)
