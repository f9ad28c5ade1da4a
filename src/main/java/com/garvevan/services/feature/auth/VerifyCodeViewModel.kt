/*
 * Drives a code-entry screen for two flows, registration verification and password reset, reading
 * the active flow, its channel, destination and challenge data from S7SHAuthFlowStore and
 * publishing everything the screen shows through one StateFlow of VerifyCodeUiState. Typed codes
 * are normalized on every change and validated before verify routes them: registration codes are
 * sent to the repository, while password reset codes are only stored for a later step. Resending
 * and editing the email or phone both obtain a new challenge, write it back to the store and
 * restart one shared countdown that gates the next resend. Resend and identity edits refuse to
 * start while any of isLoading, isResending or isUpdatingIdentity is set, while verify checks only
 * isLoading.
 */
package com.garvevan.services.feature.auth

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.remote.S7SHRegistrationVerificationResult
import com.garvevan.services.data.repository.S7SHAuthRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * As an AndroidViewModel it receives the Application it hands to the repository, and every
 * coroutine it launches runs in viewModelScope, so all of them are cancelled when the view model
 * is cleared.
 */
class VerifyCodeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHAuthRepository(application)
    /**
     * The initial state is taken from the store once, at construction: a blank channel falls back
     * to "email", a blank destination falls back to the stored email, and the countdown starts
     * from the stored resend delay.
     */
    private val _uiState = MutableStateFlow(
        VerifyCodeUiState(
            verificationChannel = S7SHAuthFlowStore.channel.ifBlank { "email" },
            destination = S7SHAuthFlowStore.destination.ifBlank { S7SHAuthFlowStore.email },
            resendSecondsRemaining = S7SHAuthFlowStore.resendAfterSeconds
        )
    )
    val uiState: StateFlow<VerifyCodeUiState> = _uiState.asStateFlow()
    /**
     * Holds the one running countdown so startCountdown can cancel it before starting another; it
     * stays null until a countdown with a value above zero is launched.
     */
    private var countdownJob: Job? = null

    init {
        // Ticking starts at once, so a screen opened right after a code was sent cannot resend
        // before the stored delay has passed; a value of zero or below just leaves the counter at
        // 0.
        startCountdown(_uiState.value.resendSecondsRemaining)
    }

    /**
     * Does nothing outside the registration flow. Access counts as granted only when me() reports
     * an active account whose registrationAccessAllowed is exactly true, so null counts as not
     * allowed; then the flow store is cleared before onAllowed runs.
     */
    fun refreshRegistrationAccess(onAllowed: () -> Unit) {
        if (S7SHAuthFlowStore.purpose != S7SHAuthFlowPurpose.REGISTRATION_VERIFICATION) return
        viewModelScope.launch {
            try {
                val user = repository.me()
                if (
                    user.isActive &&
                    user.accountStatus == "active" &&
                    user.registrationAccessAllowed == true
                ) {
                    S7SHAuthFlowStore.clear()
                    onAllowed()
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine instead
                // of being swallowed by the general catch below.
                throw error
            } catch (_: Exception) {
                // Ignored; access is only granted after a successful check.
            }
        }
    }

    /**
     * digitToIntOrNull also accepts non-ASCII decimal digits. For example, "١٢٣ 45-67" keeps seven
     * digits, "1234567", and take(6) trims that to "123456". Editing also clears both messages, so
     * a stale error does not stay under new input.
     */
    fun onCodeChange(value: String) {
        // Keeps only digits (as ASCII) and at most 6 of them
        val normalized = value
            .mapNotNull { character ->
                character.digitToIntOrNull()?.let { digit -> ('0'.code + digit).toChar() }
            }
            .joinToString(separator = "")
            .take(6)
        _uiState.update {
            it.copy(
                code = normalized,
                errorMessage = "",
                infoMessage = ""
            )
        }
    }

    /**
     * The checks run in order, so a blank code gets the empty-input message rather than the length
     * message. The result is written to errorMessage, which is set back to empty when the code is
     * valid.
     */
    private fun validateCode(): Boolean {
        val code = _uiState.value.code
        val error = when {
            code.isBlank() -> "يرجى إدخال رمز التحقق"
            code.length != 6 -> "أدخل رمز التحقق المكوّن من 6 أرقام"
            code.any { !it.isDigit() } -> "رمز التحقق يجب أن يحتوي على أرقام فقط"
            else -> ""
        }
        _uiState.update { it.copy(errorMessage = error) }
        return error.isEmpty()
    }

    fun verify(
        onRegistrationVerified: () -> Unit,
        onPasswordResetCodeReady: () -> Unit
    ) {
        val state = _uiState.value
        // The short-circuit skips validation during loading, so a repeated tap while a request
        // runs leaves the messages untouched.
        if (state.isLoading || !validateCode()) return
        val code = _uiState.value.code
        when (S7SHAuthFlowStore.purpose) {
            S7SHAuthFlowPurpose.REGISTRATION_VERIFICATION -> verifyRegistration(
                code = code,
                onRegistrationVerified = onRegistrationVerified
            )

            // Nothing is checked with the server here: the code is only stored next to the reset
            // token for the step that onPasswordResetCodeReady opens, and without a non-blank
            // token the user gets a session-expired error instead.
            S7SHAuthFlowPurpose.PASSWORD_RESET -> {
                val hasSession = !S7SHAuthFlowStore.passwordResetToken.isNullOrBlank()
                if (!hasSession) {
                    _uiState.update {
                        it.copy(
                            errorMessage = "انتهت جلسة استعادة كلمة السر. عد إلى صفحة الاستعادة وأرسل رمزاً جديداً."
                        )
                    }
                    return
                }
                S7SHAuthFlowStore.setPasswordResetCode(code)
                onPasswordResetCodeReady()
            }

            // There is no active flow, for instance after the store has been cleared, so only an
            // error is shown.
            S7SHAuthFlowPurpose.NONE ->
                _uiState.update {
                    it.copy(
                        errorMessage = "انتهت جلسة التحقق. ارجع للخطوة السابقة وأرسل رمزاً جديداً."
                    )
                }
        }
    }

    /**
     * When the store has no challenge id, no request is sent and the user is asked to resend.
     * Otherwise isLoading is set before launching, and verify checks that flag to block duplicate
     * submissions.
     */
    private fun verifyRegistration(code: String, onRegistrationVerified: () -> Unit) {
        val challengeId = S7SHAuthFlowStore.challengeId
        if (challengeId == null) {
            _uiState.update {
                it.copy(
                    errorMessage = "انتهت صلاحية رمز التحقق. اضغط إعادة إرسال للحصول على رمز جديد."
                )
            }
            return
        }
        _uiState.update { it.copy(isLoading = true, errorMessage = "", infoMessage = "") }
        viewModelScope.launch {
            try {
                val outcome = repository.verifyRegistration(challengeId, code)
                // An incomplete outcome means another step follows. The server must send the next
                // challenge and the account must still be "pending_verification"; otherwise the
                // thrown message reaches errorMessage through the catch below. The new challenge
                // replaces the stored one, the code is cleared and the countdown restarts with its
                // delay, with "phone" as the last fallback channel.
                if (!outcome.completed) {
                    val nextChallenge = outcome.verification
                        ?: throw IllegalStateException("الخادم لم يرسل خطوة التحقق التالية.")
                    if (outcome.user.accountStatus != "pending_verification") {
                        throw IllegalStateException("حالة الحساب غير متوافقة مع استمرار التحقق.")
                    }
                    S7SHAuthFlowStore.updateRegistrationChallenge(nextChallenge)
                    _uiState.update {
                        it.copy(
                            code = "",
                            verificationChannel = nextChallenge.channel ?: S7SHAuthFlowStore.channel.ifBlank { "phone" },
                            destination = nextChallenge.destinationMasked
                                ?: S7SHAuthFlowStore.destination,
                            resendSecondsRemaining = nextChallenge.resendAfterSeconds,
                            errorMessage = outcome.deliveryError ?: "",
                            infoMessage = if (outcome.deliveryError == null) {
                                "تم توثيق البريد الإلكتروني. الآن أدخل رمز واتساب لتوثيق رقم الهاتف."
                            } else {
                                "تم توثيق البريد الإلكتروني، لكن تعذر إرسال رمز واتساب. اضغط إعادة إرسال."
                            }
                        )
                    }
                    startCountdown(nextChallenge.resendAfterSeconds)
                    return@launch
                }
                val user = outcome.user
                // A completed outcome is accepted only when accountStatus, isActive and
                // hasCompletedRegistrationVerification all agree. If any of them does not, both
                // the local session and the flow store are wiped before throwing, so no
                // half-verified state is left behind.
                if (
                    user.accountStatus != "active" ||
                    !user.hasCompletedRegistrationVerification() ||
                    !user.isActive
                ) {
                    repository.clearLocalSession()
                    S7SHAuthFlowStore.clear()
                    throw IllegalStateException("لم يؤكد الخادم اكتمال التوثيق المطلوب لهذا الحساب.")
                }
                S7SHAuthFlowStore.clear()
                onRegistrationVerified()
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        errorMessage = error.s7shAuthMessage(
                            "رمز التحقق غير صحيح أو انتهت صلاحيته."
                        )
                    )
                }
            } finally {
                // This runs on success, on failure and on the early return@launch alike, so
                // isLoading never stays stuck at true.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun updateEmailDestination(email: String, onUpdated: () -> Unit) {
        // Locale.ROOT keeps lower-casing independent of the device language. An address that fails
        // Patterns.EMAIL_ADDRESS is rejected before any network call, with the error placed in
        // identityErrorMessage rather than in the code error.
        val normalized = email.trim().lowercase(Locale.ROOT)
        if (!Patterns.EMAIL_ADDRESS.matcher(normalized).matches()) {
            _uiState.update { it.copy(identityErrorMessage = "أدخل بريدًا إلكترونيًا صحيحًا.") }
            return
        }
        updateRegistrationIdentity(
            type = "email",
            request = { repository.updateRegistrationEmail(normalized) },
            onUpdated = onUpdated
        )
    }

    fun updatePhoneDestination(internationalDigits: String, onUpdated: () -> Unit) {
        // Converts any decimal digits to ASCII and drops everything else
        val normalized = buildString {
            internationalDigits.forEach { character ->
                val digit = Character.digit(character, 10)
                if (digit in 0..9) append(digit)
            }
        }.trimStart('0')
        // Because trimStart('0') drops an international 00 prefix and any other leading zeros,
        // "0012345678" becomes "12345678" and passes this check for 8 to 15 digits starting with 1
        // to 9, while "0123" becomes "123" and fails.
        if (!Regex("^[1-9]\\d{7,14}$").matches(normalized)) {
            _uiState.update {
                it.copy(identityErrorMessage = "رقم الهاتف غير صالح. اختر الدولة واكتب الرقم المحلي بشكل صحيح.")
            }
            return
        }
        updateRegistrationIdentity(
            type = "phone",
            request = { repository.updateRegistrationPhone(normalized) },
            onUpdated = onUpdated
        )
    }

    /**
     * Clears only the edit error; errorMessage and infoMessage for the code are left as they are.
     */
    fun clearIdentityEditError() {
        _uiState.update { it.copy(identityErrorMessage = "") }
    }

    /**
     * Shared by both edits: request performs the repository call for the new value, and type
     * selects the fallback channel and the messages. All three messages are cleared and
     * isUpdatingIdentity is set before launching.
     */
    private fun updateRegistrationIdentity(
        type: String,
        request: suspend () -> S7SHRegistrationVerificationResult,
        onUpdated: () -> Unit
    ) {
        val state = _uiState.value
        if (state.isUpdatingIdentity || state.isLoading || state.isResending) return
        _uiState.update {
            it.copy(
                errorMessage = "",
                infoMessage = "",
                identityErrorMessage = "",
                isUpdatingIdentity = true
            )
        }
        viewModelScope.launch {
            try {
                val outcome = request()
                // A successful edit must return a new challenge, which replaces the stored one
                // just as a resend does. Its channel falls back first to the store's channel and
                // then to the edited type.
                val ticket = outcome.verification
                    ?: throw IllegalStateException("الخادم لم يرسل رمز تحقق جديد بعد تعديل البيانات.")
                S7SHAuthFlowStore.updateRegistrationChallenge(ticket)
                val nextChannel = ticket.channel ?: S7SHAuthFlowStore.channel.ifBlank {
                    if (type == "email") "email" else "phone"
                }
                _uiState.update {
                    it.copy(
                        code = "",
                        verificationChannel = nextChannel,
                        destination = ticket.destinationMasked ?: S7SHAuthFlowStore.destination,
                        resendSecondsRemaining = ticket.resendAfterSeconds,
                        errorMessage = outcome.deliveryError ?: "",
                        infoMessage = when {
                            // The first matching case wins: a delivery failure comes first, then a
                            // phone edit whose next code goes to the phone, then a phone edit
                            // whose next challenge uses another channel, and the email text
                            // otherwise.
                            outcome.deliveryError != null ->
                                "تم تعديل البيانات، لكن تعذر إرسال الرمز الجديد. يمكنك استخدام إعادة الإرسال."
                            type == "phone" && nextChannel == "phone" ->
                                "تم تحديث رقم الهاتف وإرسال رمز واتساب جديد إلى الرقم الجديد."
                            type == "phone" ->
                                "تم تحديث رقم الهاتف. حفاظًا على الأمان أرسلنا رمز بريد جديد، وبعده سيبدأ توثيق واتساب للرقم الجديد."
                            else ->
                                "تم تحديث البريد الإلكتروني وإرسال رمز جديد إلى العنوان الجديد."
                        },
                        identityErrorMessage = ""
                    )
                }
                // The countdown restarts before onUpdated runs, so the caller already finds the
                // new delay in the state.
                startCountdown(ticket.resendAfterSeconds)
                onUpdated()
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        identityErrorMessage = error.s7shAuthMessage(
                            if (type == "email") {
                                "تعذر تحديث البريد الإلكتروني."
                            } else {
                                "تعذر تحديث رقم الهاتف."
                            }
                        )
                    )
                }
            } finally {
                _uiState.update { it.copy(isUpdatingIdentity = false) }
            }
        }
    }

    /**
     * fallbackEmail is read only in the password reset branch, and only when the store holds no
     * email.
     */
    fun resend(fallbackEmail: String = "") {
        val state = _uiState.value
        // Resend is blocked until the countdown reaches 0 and no request, identity edit included,
        // is running, since an edit replaces the challenge too.
        if (state.isLoading || state.isResending || state.isUpdatingIdentity || state.resendSecondsRemaining > 0) return
        // The typed code is cleared up front because a new code is being requested.
        _uiState.update {
            it.copy(code = "", errorMessage = "", infoMessage = "", isResending = true)
        }
        viewModelScope.launch {
            try {
                when (S7SHAuthFlowStore.purpose) {
                    S7SHAuthFlowPurpose.REGISTRATION_VERIFICATION -> {
                        // Channel, destination and delay are taken from the ticket, falling back
                        // to the store. The info text compares the ticket's channel, or the stored
                        // one when that is null, with "phone".
                        val ticket = repository.resendRegistrationVerification()
                        S7SHAuthFlowStore.updateRegistrationChallenge(ticket)
                        _uiState.update {
                            it.copy(
                                verificationChannel = ticket.channel ?: S7SHAuthFlowStore.channel.ifBlank { "email" },
                                destination = ticket.destinationMasked
                                    ?: S7SHAuthFlowStore.destination,
                                resendSecondsRemaining = ticket.resendAfterSeconds,
                                infoMessage = if ((ticket.channel ?: S7SHAuthFlowStore.channel) == "phone") {
                                    "تم إرسال رمز واتساب جديد. تأكد من الرقم الظاهر أعلاه وانتظر بضع ثوانٍ."
                                } else {
                                    "تم إرسال رمز جديد إلى بريدك الإلكتروني."
                                }
                            )
                        }
                        startCountdown(ticket.resendAfterSeconds)
                    }

                    // Password reset stores the new request token and uses a fixed 60-second
                    // countdown, without setting any info message.
                    S7SHAuthFlowPurpose.PASSWORD_RESET -> {
                        val email = S7SHAuthFlowStore.email.ifBlank { fallbackEmail.trim() }
                        val ticket = repository.requestPasswordReset(email)
                        S7SHAuthFlowStore.updatePasswordResetToken(ticket.requestToken)
                        startCountdown(60)
                    }

                    S7SHAuthFlowPurpose.NONE ->
                        _uiState.update {
                            it.copy(
                                errorMessage = "انتهت جلسة التحقق. ارجع للخطوة السابقة وأرسل رمزاً جديداً."
                            )
                        }
                }
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        errorMessage = error.s7shAuthMessage("تعذر إعادة إرسال الرمز. حاول مرة أخرى.")
                    )
                }
            } finally {
                // Runs on every path, including the NONE branch, so isResending is always reset.
                _uiState.update { it.copy(isResending = false) }
            }
        }
    }

    /**
     * Only one countdown ever runs, because the old job is cancelled first. Negative input is
     * clamped to 0, and 0 only updates the state without launching. The loop rereads the state on
     * each tick: starting from 3, it shows 2, 1 and 0 over about three seconds and then exits.
     */
    private fun startCountdown(seconds: Int) {
        countdownJob?.cancel()
        val safeSeconds = seconds.coerceAtLeast(0)
        _uiState.update { it.copy(resendSecondsRemaining = safeSeconds) }
        if (safeSeconds == 0) return
        countdownJob = viewModelScope.launch {
            while (_uiState.value.resendSecondsRemaining > 0) {
                delay(1_000)
                _uiState.update {
                    it.copy(resendSecondsRemaining = (it.resendSecondsRemaining - 1).coerceAtLeast(0))
                }
            }
        }
    }
}
