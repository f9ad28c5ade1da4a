/*
 * Holds one normalized settings object in Compose state so readers recompose on change, and
 * mirrors it into private shared preferences. initialize loads the cached copy once; accept drops
 * payloads older than the newest seen, keeps three trimmed fields and saves only real changes. If
 * accept runs before initialize, that payload stays in memory unsaved, and the cache does not
 * overwrite it.
 */
package com.garvevan.services.ui.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/** Drawer video settings, cached in shared preferences and replaced only by payloads that are not older. */
object DrawerVideoSettings {
    val current: MutableState<JSONObject?> = mutableStateOf<JSONObject?>(null)
    /**
     * Kept only in memory, so after a restart the first payload passes whatever the cached copy's
     * age.
     */
    private var newest = 0L
    private var preferences: SharedPreferences? = null

    @Synchronized
    fun initialize(context: Context) {
        if (preferences != null) return
        preferences = context.applicationContext
            .getSharedPreferences("s7sh_drawer_video", Context.MODE_PRIVATE)
            .also { prefs ->
                if (current.value == null) current.value = prefs.getString("settings", null)
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
    }

    @Synchronized
    fun accept(data: JSONObject) {
        val generatedAt = data.optLong("generated_at_ms", 0L)
        if (generatedAt < newest) return
        newest = generatedAt
        val normalized = JSONObject()
            .put("drawer_video_enabled", data.optBoolean("drawer_video_enabled"))
            .put("drawer_video_title", data.optString("drawer_video_title").trim())
            .put("drawer_video_url", data.optString("drawer_video_url").trim())
        if (current.value?.toString() == normalized.toString()) return
        current.value = normalized
        preferences?.edit()
            ?.putString("settings", normalized.toString())
            ?.apply()
    }
}
