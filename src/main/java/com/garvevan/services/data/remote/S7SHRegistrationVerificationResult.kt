/*
 * Verification outcome: completion flag, user, an optional verification ticket and an optional
 * delivery error, which defaults to null.
 */
package com.garvevan.services.data.remote

data class S7SHRegistrationVerificationResult(
    val completed: Boolean,
    val user: S7SHRemoteUser,
    val verification: S7SHVerificationTicket?,
    val deliveryError: String? = null,
)
