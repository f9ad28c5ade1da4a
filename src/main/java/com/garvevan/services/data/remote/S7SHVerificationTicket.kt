package com.garvevan.services.data.remote

/**
 * Descriptor of a verification challenge.
 */
data class S7SHVerificationTicket(
    val challengeId: Long?,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int = 60,
    val channel: String? = null,
    val destinationMasked: String? = null
)
