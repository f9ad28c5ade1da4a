/*
 * Immutable form state: the entered email, an error message, and the in-flight request flag.
 */
package com.garvevan.services.feature.auth

data class ForgotPasswordUiState(
    val email: String = "",
    val errorMessage: String = "",
    val isLoading: Boolean = false
)
