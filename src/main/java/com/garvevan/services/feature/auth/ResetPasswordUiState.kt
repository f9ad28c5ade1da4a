/*
 * Holds the reset form's fields and flags, and derives each password strength check from the
 * current password whenever it is read.
 */
package com.garvevan.services.feature.auth

// UI state for the password reset form.
data class ResetPasswordUiState(
    val password: String = "",
    val confirmPassword: String = "",
    val passwordVisible: Boolean = false,
    val confirmPasswordVisible: Boolean = false,
    val errorMessage: String = "",
    val isLoading: Boolean = false
) {
    val hasUppercase: Boolean get() = password.any(Char::isUpperCase)
    val hasLowercase: Boolean get() = password.any(Char::isLowerCase)
    val hasNumber: Boolean get() = password.any(Char::isDigit)
    /**
     * Twelve characters passes and eleven fails.
     */
    val hasMinimumLength: Boolean get() = password.length >= 12
    /**
     * Needs all four checks and ignores confirmPassword, so whether the two fields match is not
     * judged here.
     */
    val isPasswordValid: Boolean get() = hasUppercase && hasLowercase && hasNumber && hasMinimumLength
}
