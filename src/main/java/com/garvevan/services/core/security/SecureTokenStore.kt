package com.garvevan.services.core.security

import android.content.Context
import java.security.MessageDigest

/**
 * Keeps the session token in the app's private storage.
 */
class SecureTokenStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @get:JvmName("currentToken")
    val token: String?
        get() = getToken()

    fun hasToken(): Boolean = !getToken().isNullOrBlank()

    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveToken(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).commit()
    }

    fun clear() {
        preferences.edit().remove(KEY_TOKEN).commit()
    }

    /**
     * A file-name-safe key for per-session storage: "guest" without a token, otherwise the first
     * 24 hex chars of the token's SHA-256.
     */
    fun sessionStorageKey(): String {
        val current = getToken() ?: return "guest"
        return MessageDigest.getInstance("SHA-256")
            .digest(current.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(24)
    }

    private companion object {
        const val PREFS_NAME = "s7sh_session_v1"
        const val KEY_TOKEN = "token"
    }
}
