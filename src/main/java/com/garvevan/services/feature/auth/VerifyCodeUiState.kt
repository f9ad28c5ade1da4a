/*
 * Holds the verification-code screen state: the typed code, its destination, the resend countdown,
 * separate error and info messages, and loading flags.
 */
package com.garvevan.services.feature.auth

data class VerifyCodeUiState(
    val code: String = "",
    val verificationChannel: String = "email",
    val destination: String = "",
    val resendSecondsRemaining: Int = 0,
    val errorMessage: String = "",
    val infoMessage: String = "",
    val identityErrorMessage: String = "",
    val isLoading: Boolean = false,
    val isResending: Boolean = false,
    val isUpdatingIdentity: Boolean = false
)
