/*
 * Pairs a password-reset request token with its lifetime in seconds.
 */
package com.garvevan.services.data.remote

data class S7SHPasswordResetTicket(
    val requestToken: String,
    val expiresInSeconds: Int,
)
