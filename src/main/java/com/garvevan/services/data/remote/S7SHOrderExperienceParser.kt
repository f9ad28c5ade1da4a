/*
 * Reads the order-page support settings into S7SHRemoteOrderExperience, defaulting missing keys
 * and clamping numeric ones. Its contact list is built by an extension that skips non-object
 * entries.
 */
package com.garvevan.services.data.remote

import org.json.JSONArray
import org.json.JSONObject

internal object S7SHOrderExperienceParser {
    /**
     * supportUnlockMinutes is clamped to 0..10080, so 20000 becomes 10080. maxContactButtons is
     * clamped to 1..6, so 0 becomes 1.
     */
    fun parse(json: JSONObject): S7SHRemoteOrderExperience = S7SHRemoteOrderExperience(
        showSupportSection = json.optBoolean("show_support_section", true),
        showCountdown = json.optBoolean("show_countdown", true),
        supportUnlockMinutes = json.optInt("support_unlock_minutes", 15).coerceIn(0, 10080),
        supportTitle = json.optString("support_title", "التواصل مع الدعم"),
        beforeUnlockText = json.optString("before_unlock_text", "متاح بعد"),
        afterUnlockText = json.optString("after_unlock_text", "اختر وسيلة التواصل"),
        maxContactButtons = json.optInt("max_contact_buttons", 2).coerceIn(1, 6),
        contacts = json.optJSONArray("contacts").toRemoteOrderContacts(),
    )

    /**
     * A null array gives an empty list. When icon_key is missing the icon falls back to the type
     * value, so {"type":"phone"} gets iconKey "phone"; with neither key it is "".
     */
    private fun JSONArray?.toRemoteOrderContacts(): List<S7SHRemoteOrderContact> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                add(
                    S7SHRemoteOrderContact(
                        type = item.optString("type"),
                        label = item.optString("label"),
                        target = item.optString("target"),
                        iconKey = item.optString("icon_key", item.optString("type")),
                    ),
                )
            }
        }
    }
}
