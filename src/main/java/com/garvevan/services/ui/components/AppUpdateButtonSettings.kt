/*
 * Holds Compose-observable state for an app update button: whether it shows, its label, symbol and
 * download link, plus the computed update decision and latest version name. accept fills the
 * button fields from a config object. acceptRuntime passes a runtime payload's nested button
 * object through accept, then sets the decision from the installed version code and payload
 * fields. unavailable sets the decision directly. Composables reading these fields recompose when
 * either call changes them.
 */
package com.garvevan.services.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvevan.services.BuildConfig
import com.garvevan.services.feature.appguard.AppUpdateDecision
import com.garvevan.services.feature.appguard.AppUpdatePolicy
import org.json.JSONObject

object AppUpdateButtonSettings {
    var enabled by mutableStateOf(true)
    var label by mutableStateOf("تحديث التطبيق")
    var symbol by mutableStateOf("refresh")
    var url by mutableStateOf("https://api.updates.example/download")
    var decision by mutableStateOf<AppUpdateDecision?>(null); private set
    var latestVersion by mutableStateOf(""); private set

    /**
     * Missing keys fall back to the fields' initial defaults, so a partial object resets omitted
     * fields instead of keeping earlier values.
     */
    fun accept(data: JSONObject) {
        enabled = data.optBoolean("enabled", true)
        label = data.optString("label", "تحديث التطبيق")
        symbol = data.optString("symbol", "refresh")
        val candidate = data.optString("url")
        // Only secure links are accepted; anything else falls back to the default download page
        url = if (candidate.startsWith("https://")) candidate else "https://api.updates.example/download"
    }

    fun acceptRuntime(data: JSONObject) {
        data.optJSONObject("drawer_update")?.let(::accept)
        // A missing key, or the text "null", leaves an empty version name.
        latestVersion = data.optString("latest_version", "").takeUnless { it == "null" }.orEmpty()
        // A missing version code counts as 0, and a missing release_ready counts as false.
        decision = AppUpdatePolicy.decide(
            BuildConfig.VERSION_CODE.toLong(),
            data.optLong("latest_version_code", 0L),
            data.optBoolean("release_ready", false),
            data.optString("update_url", "")
        )
    }

    fun unavailable() { decision = AppUpdateDecision.UNAVAILABLE }
}
