/*
 * Decides where the app lands on launch from a saved remember-me flag and the server's view of the
 * stored session, and also handles logout. restore checks the flag, then the local session, then
 * fetches the user and branches on its status. Login and Main outcomes clear the shared
 * S7SHAuthFlowStore, while VerifyRegistration seeds it first.
 */
package com.garvevan.services.feature.auth

import android.content.Context
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.data.repository.S7SHAuthRepository

object S7SHAuthSessionManager {
    /**
     * An absent key reads as false, so a fresh install is never remembered.
     */
    private const val S7SH_PREFS = "s7sh_auth_preferences"
    private const val KEY_REMEMBER_ME = "remember_me"

    fun setRememberMe(context: Context, remember: Boolean) {
        context.applicationContext
            .getSharedPreferences(S7SH_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REMEMBER_ME, remember)
            .apply()
    }

    fun shouldRememberMe(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(S7SH_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_REMEMBER_ME, false)
    }

    suspend fun restore(context: Context): S7SHSessionRestoreResult {
        val appContext = context.applicationContext
        val repository = S7SHAuthRepository(appContext)
        // Without remember-me, any leftover local session is wiped so launch starts at login.
        if (!shouldRememberMe(appContext)) {
            if (repository.hasLocalSession()) repository.clearLocalSession()
            S7SHAuthFlowStore.clear()
            return S7SHSessionRestoreResult.Login
        }
        if (!repository.hasLocalSession()) {
            S7SHAuthFlowStore.clear()
            return S7SHSessionRestoreResult.Login
        }
        return try {
            val user = repository.me()
            when {
                // A deactivated account loses both its local session and the flag.
                !user.isActive -> {
                    repository.clearLocalSession()
                    setRememberMe(appContext, false)
                    S7SHAuthFlowStore.clear()
                    S7SHSessionRestoreResult.Login
                }
                user.accountStatus == "pending_verification" || !user.hasCompletedRegistrationVerification() -> {
                    val verification = repository.registrationVerificationStatus()
                    val fallbackDestination = user.email.takeIf { it.isNotBlank() }
                        ?: "رقم الهاتف المرتبط بالحساب"
                    S7SHAuthFlowStore.beginRegistrationVerification(
                        channel = verification.channel ?: user.registrationMethod ?: "email",
                        destination = verification.destinationMasked ?: fallbackDestination,
                        challengeId = verification.challengeId,
                        resendAfterSeconds = verification.resendAfterSeconds,
                    )
                    // Reads the destination back from the store after verification has begun.
                    S7SHSessionRestoreResult.VerifyRegistration(S7SHAuthFlowStore.destination)
                }
                user.accountStatus == "active" -> {
                    S7SHAuthFlowStore.clear()
                    S7SHSessionRestoreResult.Main
                }
                else -> {
                    repository.clearLocalSession()
                    setRememberMe(appContext, false)
                    S7SHAuthFlowStore.clear()
                    S7SHSessionRestoreResult.Login
                }
            }
        } catch (error: S7SHApiException) {
            // Only a 401 discards the session; other API errors keep it so a later launch can
            // retry.
            if (error.statusCode == 401) {
                repository.clearLocalSession()
                setRememberMe(appContext, false)
            }
            S7SHAuthFlowStore.clear()
            S7SHSessionRestoreResult.Login
        } catch (_: Exception) {
            S7SHAuthFlowStore.clear()
            S7SHSessionRestoreResult.Login
        }
    }

    suspend fun logout(context: Context) {
        val appContext = context.applicationContext
        val repository = S7SHAuthRepository(appContext)
        // If the server logout throws, the local session is still cleared; the flag and flow store
        // are reset either way.
        try {
            repository.logout()
        } catch (_: Exception) {
            repository.clearLocalSession()
        } finally {
            setRememberMe(appContext, false)
            S7SHAuthFlowStore.clear()
        }
    }
}
