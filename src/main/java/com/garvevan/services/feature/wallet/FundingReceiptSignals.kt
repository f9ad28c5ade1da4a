package com.garvevan.services.feature.wallet

import android.content.Context
import android.content.SharedPreferences
import com.garvevan.services.core.security.SecureTokenStore
import kotlinx.coroutines.flow.MutableStateFlow

/** Persists tracked and already handled funding receipts per session. */
object FundingReceiptSignals {
    /** Reference whose receipt is currently being shown; receipts for it are suppressed. */
    val activeReference = MutableStateFlow<String?>(null)

    /** True while at least one review dialog is visible. */
    val reviewDialogVisible = MutableStateFlow(false)
    private val reviewDialogOwners = linkedSetOf<Any>()

    /** Tracks owners of visible review dialogs; visible while any owner remains. */
    fun setReviewDialog(owner: Any, visible: Boolean) {
        // A set, so marking the same owner visible twice needs only one hide; hiding an unknown
        // owner is harmless.
        if (visible) reviewDialogOwners += owner else reviewDialogOwners -= owner
        reviewDialogVisible.value = reviewDialogOwners.isNotEmpty()
    }
    /**
     * File name includes the session key, so each session keeps its own tracked and handled
     * receipts.
     */
    private fun preferences(context: Context): SharedPreferences = context.getSharedPreferences(
        "s7sh_funding_wait_${SecureTokenStore(context).sessionStorageKey()}",
        Context.MODE_PRIVATE,
    )

    fun tracked(context: Context): String? = preferences(context).getString(KEY_REFERENCE, null)

    fun track(context: Context, reference: String) {
        // commit() writes synchronously, so a later read in this process sees the reference.
        preferences(context).edit().putString(KEY_REFERENCE, reference).commit()
    }

    fun finish(context: Context) {
        preferences(context).edit().remove(KEY_REFERENCE).commit()
    }

    fun handled(context: Context, reference: String, credited: Boolean) {
        val preferences = preferences(context)
        // Copies into a new set before writing, since the set returned by getStringSet must not be
        // modified.
        val previous = preferences.getStringSet(KEY_HANDLED, emptySet()).orEmpty()
        preferences.edit().putStringSet(
            KEY_HANDLED,
            previous + "$reference|${if (credited) "credited" else "other"}",
        ).commit()
    }

    /** Returns true for the active reference or for the exact handled receipt outcome. */
    fun suppresses(context: Context, reference: String?, credited: Boolean = false): Boolean {
        // With no reference there is nothing to match, so the receipt is never suppressed.
        if (reference == null) return false
        if (reference == activeReference.value) return true
        // Key matches handled(): a receipt handled as credited still shows if later seen as not
        // credited, and vice versa.
        return "$reference|${if (credited) "credited" else "other"}" in
            preferences(context).getStringSet(KEY_HANDLED, emptySet()).orEmpty()
    }

    private const val KEY_REFERENCE = "reference"
    private const val KEY_HANDLED = "handled"
}
