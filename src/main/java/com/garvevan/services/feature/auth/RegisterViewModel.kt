/*
 * Holds the registration form's state, validates it and submits it through the auth repository.
 * Each input handler rewrites one field of the single RegisterUiState flow and clears the error,
 * while validateRegister builds one message from the whole state and writes it back. register
 * validates, turns the phone into international digits and calls the repository in viewModelScope.
 * It then either finishes, or records a pending verification in S7SHAuthFlowStore before calling
 * back. A consent object stored through captureConsent goes with the request, or null if none was
 * set.
 */
package com.garvevan.services.feature.auth

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.phone.S7SHPhoneCountry
import com.garvevan.services.core.utils.RegistrationName
import com.garvevan.services.core.utils.validatePassword
import com.garvevan.services.data.repository.S7SHAuthRepository
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHAuthRepository(application)
    /**
     * Phone parser built once from the app context and reused by every normalizePhoneForRequest
     * call.
     */
    private val phoneUtil = PhoneNumberUtil.createInstance(application.applicationContext)
    /**
     * Stays null until captureConsent is called; register sends whatever is held at the moment it
     * runs.
     */
    private var captureConsent: JSONObject? = null

    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    fun onNameChange(value: String) = _uiState.update { it.copy(name = value, error = "") }
    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value.trim(), error = "") }

    fun onCountryChange(country: S7SHPhoneCountry) = _uiState.update {
        // Switching countries resets the phone input.
        it.copy(
            phone = "",
            countryIso = country.iso,
            countryCallingCode = country.callingCode,
            phoneMask = MASKED_PHONE_EXAMPLE,
            error = ""
        )
    }

    // Keeps decimal digits of any script as ASCII digits, drops leading zeros and caps the
    // national part so the full number including the calling code stays within 15 digits.
    fun onPhoneChange(value: String) {
        val digits = buildString {
            for (char in value) {
                // Character.digit returns -1 for anything that is not a decimal digit, so letters,
                // spaces and symbols fail the range check and are dropped.
                val digit = Character.digit(char, 10)
                if (digit in 0..9) append(digit)
            }
        }.trimStart('0')
        // A calling code of 963 has three digits, so the national part may keep 15 - 3 = 12
        // digits; the bounds hold the limit between 4 and 14 for any calling code.
        val maxNationalLength = (15 - _uiState.value.countryCallingCode.toString().length).coerceIn(4, 14)
        _uiState.update { it.copy(phone = digits.take(maxNationalLength), error = "") }
    }

    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value, error = "") }
    fun onConfirmPasswordChange(value: String) = _uiState.update { it.copy(confirmPassword = value, error = "") }
    fun onPasswordVisibilityChange() = _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    fun onConfirmPasswordVisibilityChange() = _uiState.update { it.copy(confirmPasswordVisible = !it.confirmPasswordVisible) }
    fun onAcceptTermsChange(checked: Boolean) = _uiState.update { it.copy(acceptTerms = checked, error = "") }

    fun hasCaptureConsent(): Boolean = captureConsent != null

    fun captureConsent(value: JSONObject) {
        captureConsent = value
    }

    /**
     * Runs the same checks as register, so the form error shows before permissions are requested;
     * true only when no message was produced.
     */
    fun readyForPermissions(): Boolean = validateRegister()

    private fun validateRegister(): Boolean {
        val state = _uiState.value
        val passwordError = validatePassword(state.password)
        val phoneDigits = normalizePhoneForRequest(state)
        // Checks run in this order and only the first failing one is reported, so an invalid name
        // hides every later problem.
        val error = when {
            !RegistrationName.hasThreeWords(state.name) -> "أدخل الاسم الثلاثي من ثلاث كلمات على الأقل. مثال: أحمد محمد العلي"
            state.email.isBlank() -> "يرجى إدخال البريد الإلكتروني"
            !Patterns.EMAIL_ADDRESS.matcher(state.email).matches() -> "يرجى إدخال بريد إلكتروني صحيح"
            state.phone.isBlank() -> "يرجى إدخال رقم الهاتف"
            phoneDigits == null -> "رقم الهاتف غير صالح للدولة المحددة"
            passwordError != null -> passwordError
            state.password != state.confirmPassword -> "كلمتا السر غير متطابقتين"
            !state.acceptTerms -> "يجب الموافقة على الشروط وسياسة الخصوصية"
            else -> ""
        }
        // An empty message on success clears any earlier error.
        _uiState.update { it.copy(error = error) }
        return error.isEmpty()
    }

    fun register(onVerificationRequired: (String) -> Unit, onRegistered: () -> Unit) {
        // Returns at once while a request is running or when the form fails validation.
        if (_uiState.value.isLoading || !validateRegister()) return
        val state = _uiState.value
        val phone = normalizePhoneForRequest(state) ?: return
        // isLoading is set before launching, so the guard above blocks duplicate submissions.
        _uiState.update { it.copy(isLoading = true, error = "") }
        viewModelScope.launch {
            runCatching {
                val name = RegistrationName.normalize(state.name)
                val session = repository.register(
                    name,
                    state.email,
                    phone,
                    state.password,
                    state.acceptTerms,
                    captureConsent
                )
                // Remember-me is enabled before the status checks, so it is set even on the path
                // that discards the session below.
                S7SHAuthSessionManager.setRememberMe(getApplication(), true)
                // Only a fully active account may skip verification; anything else must be a
                // well-formed pending verification, otherwise the local session is discarded.
                if (session.user.isActive &&
                    session.user.accountStatus == "active" &&
                    !session.requiresVerification &&
                    session.user.registrationAccessAllowed == true
                ) {
                    S7SHAuthFlowStore.clear()
                    onRegistered()
                } else {
                    // A blank channel counts as missing, the same as null.
                    val challengeChannel = session.verificationChannel?.takeIf(String::isNotBlank)
                    if (
                        session.user.accountStatus != "pending_verification" ||
                        !session.requiresVerification ||
                        challengeChannel == null
                    ) {
                        repository.clearLocalSession()
                        S7SHAuthFlowStore.clear()
                        // error throws IllegalStateException, which runCatching catches, so this
                        // message reaches onFailure after the local session and flow store have
                        // been cleared.
                        error("استجابة تسجيل غير آمنة أو ناقصة من الخادم.")
                    }
                    // Falls back to the entered email when the server sends no masked destination.
                    S7SHAuthFlowStore.beginRegistrationVerification(
                        challengeChannel,
                        session.verificationDestinationMasked ?: state.email,
                        session.verificationChallengeId,
                        session.verificationResendAfterSeconds
                    )
                    onVerificationRequired(S7SHAuthFlowStore.destination)
                }
            }.onFailure { error ->
                _uiState.update { it.copy(error = error.s7shAuthMessage("تعذر إنشاء الحساب. راجع البيانات وحاول مرة أخرى.")) }
            }.also {
                // also runs after both success and failure, so loading always ends; on success the
                // callback has already run by then.
                _uiState.update { state -> state.copy(isLoading = false) }
            }
        }
    }

    private fun normalizePhoneForRequest(state: RegisterUiState): String? {
        if (state.phone.isBlank() || state.countryIso.isBlank()) return null
        return try {
            // parse throws on input it cannot read, and the catch below turns that into null.
            val parsed = phoneUtil.parse(state.phone, state.countryIso)
            val matchesCountry = parsed.countryCode == state.countryCallingCode
            val possible = phoneUtil.isPossibleNumber(parsed)
            val valid = phoneUtil.isValidNumberForRegion(parsed, state.countryIso) ||
                (state.countryIso == "SY" && state.countryCallingCode == 963 && state.phone.matches(Regex("^9\\d{8}$")))
            if (!matchesCountry || !possible || !valid) return null
            // An E.164 result such as "+963912345678" loses its plus sign here to give
            // "963912345678", whose 12 digits pass the 8..15 length check.
            phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                .filter(Char::isDigit)
                .takeIf { it.length in 8..15 && !it.startsWith('0') }
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        const val MASKED_PHONE_EXAMPLE = "934××××××"
    }
}
