/*
 * Keeps the newest communication payload as Compose state. From it, the object decides whether
 * contact icons show on a page, whether a given contact link shows, and what share text to build.
 * accept is synchronized, drops payloads older than the newest one seen, and forwards each
 * accepted payload to DrawerVideoSettings. hideUntilRefresh clears the state but leaves newest
 * unchanged, so only a payload at least as new brings it back.
 */
package com.garvevan.services.ui.components

import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

object CommunicationSettings {
    // Payloads generated before the newest one already accepted are ignored
    private var newest = 0L
    val current = mutableStateOf<JSONObject?>(null)

    @Synchronized
    fun accept(data: JSONObject) {
        val generated = data.optLong("generated_at_ms", 0L)
        // Equal timestamps pass, so resending the same payload replaces it. A payload without
        // generated_at_ms is accepted only while newest is still 0.
        if (generated < newest) return
        newest = generated
        current.value = data
        DrawerVideoSettings.accept(data)
    }

    fun hideUntilRefresh() { current.value = null }

    fun acceptsPage(page: String): Boolean {
        val data = current.value ?: return false
        val hiddenPages = data.optJSONArray("contact_hidden_pages")
        // Icons are on unless contact_icons_enabled is false, and a page is hidden only by an
        // exact match in contact_hidden_pages.
        if (data.optBoolean("contact_icons_enabled", true).not() || (0 until (hiddenPages?.length() ?: 0)).any { hiddenPages?.optString(it) == page }) return false
        return true
    }

    fun accepts(url: String?, page: String): Boolean {
        if (url == null || acceptsPage(page).not()) return false
        val data = current.value ?: return false
        val contacts = data.optJSONArray("contacts") ?: return false
        // Only the first contact whose url matches exactly is used, and a link with no matching
        // contact is hidden.
        val config = (0 until contacts.length()).mapNotNull(contacts::optJSONObject).firstOrNull { it.optString("url") == url } ?: return false
        val hiddenPages = config.optJSONArray("hidden_pages")
        if (config.optBoolean("enabled", true).not() || (0 until (hiddenPages?.length() ?: 0)).any { hiddenPages?.optString(it) == page }) return false
        return true
    }

    fun shareText(serviceName: String): String {
        // With no payload, there is no share text.
        val data = current.value ?: return ""
        val link = data.optString("service_share_url")
        val template = data.optString("service_share_text")
            .replace("{service_name}", serviceName)
            .replace("{app_name}", "شحنك شات S7SH")
            .replace("{link}", link)
        // Service name, app name and link become extra lines only when the filled template lacks
        // them. For example, a template "{service_name} now" with name "X" gives "X now" and no
        // separate service line.
        val required = listOf(
            if (serviceName !in template) "✨ $serviceName" else "",
            template,
            if ("شحنك شات S7SH" !in template) "🧡 شحنك شات S7SH" else "",
            "📲 حمّل التطبيق واطلب خدمتك بسهولة",
            if (link.isNotBlank() && link !in template) link else ""
        )
        return required.filter { it.isNotBlank() }.joinToString("\n")
    }
}
