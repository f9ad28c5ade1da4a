/*
 * Drives a login screen by holding one immutable LoginUiState in a StateFlow that each input
 * handler replaces with a copy. login validates the form, then asks the repository for a session;
 * the result either lets the user into the app, starts registration verification through
 * S7SHAuthFlowStore, or stores a second-factor challenge in state. verifySecondFactor reads that
 * stored challenge to finish sign-in, so it only does work after login has put one there. Both
 * network calls set isLoading first and reset it in finally, and that flag blocks a second
 * submission.
 */
package com.garvevan.services.feature.auth

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHAuthRepository
import com.garvevan.services.data.repository.SecondFactorRequired
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHAuthRepository(application)
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onEmailChange(value: String) {
        // The email is trimmed on every change, so validation and the request never see
        // surrounding spaces; any edit also clears the shown error.
        _uiState.update { it.copy(email = value.trim(), errorMessage = "") }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = "") }
    }

    fun onPasswordVisibilityChange() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun onRememberMeChange(checked: Boolean) {
        _uiState.update { it.copy(rememberMe = checked) }
    }

    fun validateLogin(): Boolean {
        val current = _uiState.value
        val error = when {
            current.email.isBlank() -> "يرجى إدخال البريد الإلكتروني"
            !Patterns.EMAIL_ADDRESS.matcher(current.email).matches() -> "يرجى إدخال بريد إلكتروني صحيح"
            current.password.isBlank() -> "يرجى إدخال كلمة السر"
            else -> ""
        }
        _uiState.update { it.copy(errorMessage = error) }
        return error.isEmpty()
    }

    fun login(onLoginSuccess: () -> Unit, onVerificationRequired: (String) -> Unit) {
        // Skips the call while a request is running; validateLogin also writes the error that the
        // screen shows.
        if (_uiState.value.isLoading || !validateLogin()) return
        // Snapshot taken after validation, so the coroutine keeps these values even if the user
        // goes on typing.
        val current = _uiState.value
        
        _uiState.update { it.copy(isLoading = true, errorMessage = "") }
        
        viewModelScope.launch {
            try {
                val session = repository.login(current.email, current.password)
                S7SHAuthSessionManager.setRememberMe(getApplication(), current.rememberMe)
                val hasCompletedVerification = session.user.hasCompletedRegistrationVerification()
                // All three conditions must hold to enter the app; otherwise the verification
                // branch runs.
                val canEnterApp = !session.requiresVerification &&
                    session.user.accountStatus != "pending_verification" &&
                    hasCompletedVerification
                if (canEnterApp) {
                    // A verified but inactive account is signed out locally, and error() throws an
                    // IllegalStateException that the Throwable catch turns into the shown message.
                    if (session.user.accountStatus != "active" || !session.user.isActive) {
                        repository.clearLocalSession()
                        S7SHAuthFlowStore.clear()
                        error("الحساب غير متاح للدخول حاليًا.")
                    }
                    S7SHAuthFlowStore.clear()
                    onLoginSuccess()
                } else {
                    // Registration is not verified yet: start the verification flow instead of entering the app
                    val status = repository.registrationVerificationStatus()
                    // The destination falls back from the masked value, to the account email if
                    // not blank, to a generic label.
                    val destination = status.destinationMasked ?: session.user.email.takeIf(String::isNotBlank) ?: "وسيلة التحقق المرتبطة بالحساب"
                    S7SHAuthFlowStore.beginRegistrationVerification(
                        channel = status.channel ?: session.user.registrationMethod ?: "email",
                        destination = destination,
                        challengeId = status.challengeId,
                        resendAfterSeconds = status.resendAfterSeconds
                    )
                    onVerificationRequired(destination)
                }
            } catch (challenge: SecondFactorRequired) {
                // The challenge is kept in state for verifySecondFactor, and the typed password is
                // cleared.
                _uiState.update { it.copy(secondFactor = challenge.challenge, password = "", errorMessage = "") }
            } catch (t: Throwable) {
                _uiState.update { it.copy(errorMessage = t.s7shAuthMessage("تعذر تسجيل الدخول. تحقق من بياناتك وحاول مرة أخرى.")) }
            } finally {
                // Runs on success and on failure alike, so loading never stays on.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun cancelSecondFactor() {
        _uiState.update { it.copy(secondFactor = null, errorMessage = "") }
    }

    fun verifySecondFactor(proof: String, signature: Boolean, onSuccess: () -> Unit) {
        val current = _uiState.value
        // Returns without change when there is no stored challenge or its "challenge" value is
        // blank.
        val challenge = current.secondFactor?.optString("challenge")?.takeIf(String::isNotBlank) ?: return
        if (current.isLoading) return
        _uiState.update { it.copy(isLoading = true, errorMessage = "") }
        viewModelScope.launch {
            try {
                repository.verifySecondFactor(challenge, proof, signature)
                // Uses the rememberMe value captured when this call started.
                S7SHAuthSessionManager.setRememberMe(getApplication(), current.rememberMe)
                S7SHAuthFlowStore.clear()
                _uiState.update { it.copy(secondFactor = null) }
                onSuccess()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported as a verification
                // error.
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.s7shAuthMessage("تعذر التحقق.")) }
            } finally {
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun setLoading(loading: Boolean) {
        _uiState.update { it.copy(isLoading = loading) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = "") }
    }
}
