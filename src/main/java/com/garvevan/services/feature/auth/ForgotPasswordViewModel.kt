/*
 * Holds the forgot-password screen state in a StateFlow and sends the reset request. Email edits
 * are stored trimmed, validateEmail checks them and writes its error text into the same state, and
 * requestPasswordReset runs that check before launching the repository call in viewModelScope. On
 * success it records the email and the returned request token in S7SHAuthFlowStore, then invokes
 * the caller's callback.
 */
package com.garvevan.services.feature.auth

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHAuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHAuthRepository(application)
    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value.trim(), errorMessage = "") }

    fun validateEmail(): Boolean {
        val email = _uiState.value.email
        // The blank check runs first, so an empty field gets its own message instead of the
        // pattern failure; an empty result means the email is valid.
        val error = when {
            email.isBlank() -> "\u064a\u0631\u062c\u0649 \u0625\u062f\u062e\u0627\u0644 \u0627\u0644\u0628\u0631\u064a\u062f \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a"
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "\u064a\u0631\u062c\u0649 \u0625\u062f\u062e\u0627\u0644 \u0628\u0631\u064a\u062f \u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a \u0635\u062d\u064a\u062d"
            else -> ""
        }
        _uiState.update { it.copy(errorMessage = error) }
        return error.isEmpty()
    }

    fun requestPasswordReset(onCodeSent: (String) -> Unit) {
        // Returns early while a request is in flight, which blocks duplicate taps; validateEmail
        // also writes its error into the state as a side effect.
        if (_uiState.value.isLoading || !validateEmail()) return
        val email = _uiState.value.email
        _uiState.update { it.copy(isLoading = true, errorMessage = "") }
        viewModelScope.launch {
            try {
                val ticket = repository.requestPasswordReset(email)
                S7SHAuthFlowStore.beginPasswordReset(email, ticket.requestToken)
                onCodeSent(email)
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        errorMessage = error.s7shAuthMessage(
                            "\u062a\u0639\u0630\u0631 \u0625\u0631\u0633\u0627\u0644 \u0631\u0645\u0632 \u0627\u0644\u0627\u0633\u062a\u0639\u0627\u062f\u0629. \u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649."
                        )
                    )
                }
            } finally {
                // Runs on both success and failure, so the loading flag is cleared either way;
                // onCodeSent has already been called by this point on success.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun setLoading(loading: Boolean) = _uiState.update { it.copy(isLoading = loading) }
    fun clearError() = _uiState.update { it.copy(errorMessage = "") }
}
