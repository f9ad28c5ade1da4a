package com.garvevan.services.feature.auth

/**
 * Registration form state; the phone holds national digits only, the calling code comes from the
 * selected country (Syria by default). An empty error means no error.
 */
data class RegisterUiState(
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val countryIso: String = "SY",
    val countryCallingCode: Int = 963,
    val phoneMask: String = "934××××××",
    val password: String = "",
    val confirmPassword: String = "",
    val passwordVisible: Boolean = false,
    val confirmPasswordVisible: Boolean = false,
    val acceptTerms: Boolean = false,
    val error: String = "",
    val isLoading: Boolean = false
)
