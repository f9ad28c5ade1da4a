package com.garvevan.services.feature.auth

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.garvevan.services.core.utils.validatePassword
import com.garvevan.services.data.repository.S7SHAuthRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Calls the backend password reset with the stored reset token and code.
class ResetPasswordViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHAuthRepository(application)
    private val _uiState = MutableStateFlow(ResetPasswordUiState())
    val uiState: StateFlow<ResetPasswordUiState> = _uiState.asStateFlow()

    // Updates the new password.
    fun onPasswordChange(value: String) { _uiState.update { it.copy(password = value, errorMessage = "") } }
    // Updates the password confirmation.
    fun onConfirmPasswordChange(value: String) { _uiState.update { it.copy(confirmPassword = value, errorMessage = "") } }
    // Toggles new-password visibility.
    fun onPasswordVisibilityChange() { _uiState.update { it.copy(passwordVisible = !it.passwordVisible) } }
    // Toggles confirmation visibility.
    fun onConfirmPasswordVisibilityChange() { _uiState.update { it.copy(confirmPasswordVisible = !it.confirmPasswordVisible) } }
    // Blocks submit until both fields are strong and identical.
    fun validatePasswordReset(): Boolean {
        val state = _uiState.value
        // validatePassword's message wins; the mismatch check runs only when it returns null, and
        // an empty string means valid.
        val error = validatePassword(state.password) ?: if (state.password != state.confirmPassword) "كلمتا السر غير متطابقتين" else ""
        _uiState.update { it.copy(errorMessage = error) }
        return error.isEmpty()
    }

    // Finalizes password reset with the token and code kept by the auth flow store.
    fun resetPassword(onCompleted: () -> Unit) {
        // The isLoading check stops a second tap from sending a duplicate reset request while one
        // is in flight.
        if (_uiState.value.isLoading || !validatePasswordReset()) return
        val resetToken = S7SHAuthFlowStore.passwordResetToken
        val resetCode = S7SHAuthFlowStore.passwordResetCode
        // A missing token or code means the earlier reset steps did not complete here, so the
        // request is never sent.
        if (resetToken.isNullOrBlank() || resetCode.isNullOrBlank()) {
            _uiState.update { it.copy(errorMessage = "انتهت جلسة استعادة كلمة السر. ابدأ الاستعادة من جديد.") }
            return
        }
        // Reading the password before launching uses the value that was validated, not one typed
        // after submit.
        val password = _uiState.value.password
        _uiState.update { it.copy(isLoading = true, errorMessage = "") }
        viewModelScope.launch {
            runCatching {
                repository.resetPassword(resetToken, resetCode, password)
                // The flow store is cleared and onCompleted runs only if the repository call
                // returns without throwing.
                S7SHAuthFlowStore.clear()
                onCompleted()
            }
                .onFailure { error -> _uiState.update { it.copy(errorMessage = error.s7shAuthMessage("تعذر تحديث كلمة السر. تحقق من الرمز وحاول مرة أخرى.")) } }
                .also { _uiState.update { it.copy(isLoading = false) } }
        }
    }

    // Lets callers manage the loading state.
    fun setLoading(loading: Boolean) { _uiState.update { it.copy(isLoading = loading) } }
    // Clears any visible error message.
    fun clearError() { _uiState.update { it.copy(errorMessage = "") } }
}
