/*
 * Immutable login screen state: by default the fields are empty, remember-me is on and
 * secondFactor is null.
 */
package com.garvevan.services.feature.auth

import org.json.JSONObject

data class LoginUiState(
    val secondFactor: JSONObject? = null,
    val email: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val rememberMe: Boolean = true,
    val errorMessage: String = "",
    val isLoading: Boolean = false
)
