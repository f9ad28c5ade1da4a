/*
 * Holds one immutable snapshot of identity-verification screen state, with defaults that start it
 * loading, at level 1 and unverified.
 */
package com.garvevan.services.feature.identity

import android.graphics.Bitmap
import android.os.SystemClock
import org.json.JSONObject

/**
 * The clockAnchorMs default reads elapsedRealtime at construction, so copy() keeps the existing
 * anchor unless it is passed explicitly.
 */
data class KycUi(
    val setupRequired: Boolean = false,
    val locationShared: Boolean = false,
    val videoTicket: JSONObject? = null,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String = "",
    val schema: JSONObject = JSONObject(),
    val request: JSONObject? = null,
    val level: Int = 1,
    val identityStatus: String = "unverified",
    val identityMethod: String = "",
    val verifiedAt: String = "",
    val answers: Map<String, Any> = emptyMap(),
    val previews: Map<String, Bitmap> = emptyMap(),
    val consent: Boolean = false,
    val review: Boolean = false,
    val uploadLabel: String = "",
    val pending: Set<String> = emptySet(),
    val serverNowMs: Long = 0L,
    val clockAnchorMs: Long = SystemClock.elapsedRealtime(),
)
