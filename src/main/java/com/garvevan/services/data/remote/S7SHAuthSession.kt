/*
 * Carries an open flag, mode and server times; receivedAt defaults to monotonic milliseconds at
 * construction.
 */
package com.garvevan.services.data.remote

/**
 * Pairs a token with its remote user and optional verification details.
 */
data class S7SHAuthSession(
    val token: String,
    val user: S7SHRemoteUser,
    val requiresVerification: Boolean = false,
    val requiresEmailVerification: Boolean = false,
    val verificationChallengeId: Long? = null,
    val verificationChannel: String? = null,
    val verificationDestinationMasked: String? = null,
    val verificationExpiresInSeconds: Int = 600,
    val verificationResendAfterSeconds: Int = 60,
    val deliveryError: String? = null,
)
