/*
 * Wraps the backend's auth endpoints and turns each response's "data" object into session,
 * verification and password-reset models. Calls that receive a token (register, login,
 * second-factor verification, registration verification) save it through the shared S7SHApiClient,
 * so later authenticated calls can use it. Login either returns a session or throws
 * SecondFactorRequired with the server's "mfa" object, and verifySecondFactor then finishes the
 * login. The registration status, resend, verify and identity calls are authenticated, so they
 * rely on the token stored by register. Both logout methods clear the local session even when the
 * server call fails.
 */
package com.garvevan.services.data.repository

import android.content.Context

import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.data.remote.S7SHApiParsers
import com.garvevan.services.data.remote.S7SHAuthSession
import com.garvevan.services.data.remote.S7SHPasswordResetTicket
import com.garvevan.services.data.remote.S7SHRegistrationConfig
import com.garvevan.services.data.remote.S7SHRegistrationVerificationResult
import com.garvevan.services.data.remote.S7SHRemoteUser
import com.garvevan.services.data.remote.S7SHVerificationTicket

import org.json.JSONObject

/**
 * The context is not kept as a property; it is only used to build the default client from its
 * application context.
 */
class S7SHAuthRepository(
    context: Context,
    private val api: S7SHApiClient = S7SHApiClient(context.applicationContext)
) {
    /**
     * Missing settings fall back to mode "email_only" with both flags false. An empty phone format
     * or example, or the literal text "null", becomes null.
     */
    suspend fun registrationConfig(): S7SHRegistrationConfig {
        val data = api.get("auth/registration/config").getJSONObject("data")
        return S7SHRegistrationConfig(
            mode = data.optString("mode", "email_only"),
            whatsappVerificationEnabled = data.optBoolean("whatsapp_verification_enabled", false),
            phoneRequired = data.optBoolean("phone_required", false),
            phoneFormat = data.optString("phone_format").takeUnless { it.isBlank() || it == "null" },
            phoneExample = data.optString("phone_example").takeUnless { it.isBlank() || it == "null" }
        )
    }

    suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        termsAccepted: Boolean,
        captureConsent: JSONObject? = null
    ): S7SHAuthSession {
        // Name, email and phone are trimmed but the password is not, so spaces inside it are kept.
        // The password is sent again as its own confirmation.
        val body = JSONObject()
            .put("name", name.trim())
            .put("email", email.trim())
            .put("phone", phone.trim())
            .put("password", password)
            .put("password_confirmation", password)
            .put("terms_accepted", termsAccepted)
        if (captureConsent != null) body.put("capture_consent", captureConsent)
        val data = api.post("auth/register", body).getJSONObject("data")
        val token = data.getString("token")
        // Saving the token here lets the authenticated registration calls below work right after
        // registering.
        api.saveSessionToken(token)
        val verification = data.optJSONObject("verification")
        // Without an explicit flag, requiresVerification is true whenever a verification object
        // exists. For example, verification {"channel":"whatsapp","challenge_id":0} gives
        // requiresVerification true, requiresEmailVerification false, a null challenge id and the
        // default 600 second expiry. With no verification object, the expiry and resend times are
        // still 600 and 60.
        return S7SHAuthSession(
            token = token,
            user = S7SHApiParsers.user(data.getJSONObject("user")),
            requiresVerification = data.optBoolean("requires_verification", verification != null),
            requiresEmailVerification = verification?.optString("channel") == "email",
            verificationChallengeId = verification?.optLong("challenge_id")?.takeIf { it > 0 },
            verificationChannel = verification?.optString("channel")?.takeIf { it.isNotBlank() },
            verificationDestinationMasked = verification?.optString("destination_masked")?.takeIf { it.isNotBlank() },
            verificationExpiresInSeconds = verification?.optInt("expires_in_seconds", 600) ?: 600,
            verificationResendAfterSeconds = verification?.optInt("resend_after_seconds", 60) ?: 60,
            deliveryError = data.optString("delivery_error").takeUnless { it.isBlank() || it == "null" }
        )
    }

    suspend fun login(email: String, password: String): S7SHAuthSession {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        val data = api.post("auth/login", body).getJSONObject("data")
        val mfa = data.optJSONObject("mfa")
        // When an "mfa" object is present, no token is saved. The caller must catch
        // SecondFactorRequired and pass its challenge to verifySecondFactor.
        if (mfa != null) throw SecondFactorRequired(mfa)
        return acceptLogin(data)
    }

    suspend fun verifySecondFactor(challenge: String, proof: String, signature: Boolean): S7SHAuthSession {
        val body = JSONObject()
            .put("challenge", challenge)
            .put("proof", proof)
            .put("signature", signature)
        return acceptLogin(api.post("auth/security/verify", body).getJSONObject("data"))
    }

    /**
     * Shared by login and second-factor verification. It stores the token first, and both
     * verification flags are false when absent.
     */
    private fun acceptLogin(data: JSONObject): S7SHAuthSession {
        val token = data.getString("token")
        api.saveSessionToken(token)
        return S7SHAuthSession(
            token,
            S7SHApiParsers.user(data.getJSONObject("user")),
            data.optBoolean("requires_verification"),
            data.optBoolean("requires_email_verification")
        )
    }

    suspend fun me(): S7SHRemoteUser {
        val data = api.get("auth/me", authenticated = true).getJSONObject("data")
        return S7SHApiParsers.user(data)
    }

    /**
     * Best-effort server signout followed by an unconditional local-session clear.
     */
    suspend fun logout() {
        try { api.post("auth/logout", authenticated = true) }
        finally { api.clearSession() }
    }

    /**
     * Like logout, but calls logout-all. The clear runs in finally, so any error from the post
     * still propagates after the local session is gone.
     */
    suspend fun logoutAll() {
        try { api.post("auth/logout-all", authenticated = true) }
        finally { api.clearSession() }
    }

    /**
     * Both the "data" and "verification" objects must be present, or getJSONObject throws.
     */
    suspend fun registrationVerificationStatus(): S7SHVerificationTicket {
        return verificationTicket(
            api.get("auth/registration/status", authenticated = true)
                .getJSONObject("data").getJSONObject("verification")
        )
    }

    suspend fun resendRegistrationVerification(): S7SHVerificationTicket {
        return verificationTicket(
            api.post("auth/registration/resend", authenticated = true)
                .getJSONObject("data").getJSONObject("verification")
        )
    }

    suspend fun verifyRegistration(
        challengeId: Long,
        code: String
    ): S7SHRegistrationVerificationResult {
        val body = JSONObject().put("challenge_id", challengeId).put("code", code.trim())
        val data = api.post(
            "auth/registration/verify",
            body,
            authenticated = true
        ).getJSONObject("data")
        // A token is optional here. When the reply includes one, it replaces the stored session
        // token; otherwise the current token is kept.
        data.optString("token").takeUnless { it.isBlank() || it == "null" }?.let(api::saveSessionToken)
        return registrationVerificationResult(data)
    }

    /**
     * Uses the same identity endpoint as updateRegistrationPhone; the "type" field tells the
     * server which contact is being changed.
     */
    suspend fun updateRegistrationEmail(email: String): S7SHRegistrationVerificationResult {
        val body = JSONObject().put("type", "email").put("email", email.trim())
        return registrationVerificationResult(
            api.post(
                "auth/registration/identity",
                body,
                authenticated = true
            ).getJSONObject("data")
        )
    }

    suspend fun updateRegistrationPhone(phone: String): S7SHRegistrationVerificationResult {
        val body = JSONObject().put("type", "phone").put("phone", phone.trim())
        return registrationVerificationResult(
            api.post(
                "auth/registration/identity",
                body,
                authenticated = true
            ).getJSONObject("data")
        )
    }

    /**
     * The returned request token must be passed to resetPassword together with the emailed code.
     * Expiry defaults to 600 seconds.
     */
    suspend fun requestPasswordReset(email: String): S7SHPasswordResetTicket {
        val body = JSONObject().put("email", email.trim())
        val data = api.post("auth/password/forgot", body).getJSONObject("data")
        return S7SHPasswordResetTicket(
            requestToken = data.getString("request_token"),
            expiresInSeconds = data.optInt("expires_in_seconds", 600)
        )
    }

    /**
     * Nothing is returned, and no session is saved.
     */
    suspend fun resetPassword(requestToken: String, code: String, newPassword: String) {
        val body = JSONObject()
            .put("request_token", requestToken)
            .put("code", code.trim())
            .put("password", newPassword)
            .put("password_confirmation", newPassword)
        api.post("auth/password/reset", body)
    }

    /**
     * Checks only the device's stored session, without any network call.
     */
    fun hasLocalSession(): Boolean = api.hasSession()

    /** Clears the session stored on the device without contacting the backend. */
    fun clearLocalSession() = api.clearSession()

    /**
     * completed defaults to false and the user object is required. The verification ticket is null
     * when the server sends none.
     */
    private fun registrationVerificationResult(data: JSONObject): S7SHRegistrationVerificationResult {
        val verification = data.optJSONObject("verification")
        return S7SHRegistrationVerificationResult(
            completed = data.optBoolean("completed", false),
            user = S7SHApiParsers.user(data.getJSONObject("user")),
            verification = verification?.let(::verificationTicket),
            deliveryError = data.optString("delivery_error").takeUnless { it.isBlank() || it == "null" }
        )
    }

    /**
     * A challenge id of zero or less becomes null, and blank channel or destination values become
     * null. Timings default to 600 seconds for expiry and 60 for resend.
     */
    private fun verificationTicket(data: JSONObject): S7SHVerificationTicket = S7SHVerificationTicket(
        challengeId = data.optLong("challenge_id").takeIf { it > 0 },
        expiresInSeconds = data.optInt("expires_in_seconds", 600),
        resendAfterSeconds = data.optInt("resend_after_seconds", 60),
        channel = data.optString("channel").takeIf { it.isNotBlank() },
        destinationMasked = data.optString("destination_masked").takeIf { it.isNotBlank() }
    )
}
