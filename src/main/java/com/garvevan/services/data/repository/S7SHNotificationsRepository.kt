/*
 * Lists in-app notifications, marks one as read, and marks all as read, all through the
 * authenticated API client. Each response's data object goes through one shared converter into
 * S7SHInAppNotification. list also adds an unread count and a user id. markAllRead discards its
 * response.
 */
package com.garvevan.services.data.repository

import android.content.Context
import com.garvevan.services.core.network.S7SHApiClient
import org.json.JSONObject

class S7SHNotificationsRepository(
    context: Context,
    private val api: S7SHApiClient = S7SHApiClient(context.applicationContext)
) {
    suspend fun list(): S7SHNotificationsResult {
        // getJSONObject throws when data is absent, so such a response fails the call instead of
        // giving an empty list.
        val data = api.get(path = "notifications", authenticated = true).getJSONObject("data")
        val items = data.optJSONArray("items")
        val result = mutableListOf<S7SHInAppNotification>()

        if (items != null) {
            for (index in 0 until items.length()) {
                // Entries that are not objects are skipped, so the result can be shorter than the
                // array.
                val item = items.optJSONObject(index) ?: continue
                result.add(item.toModel())
            }
        }

        return S7SHNotificationsResult(
            items = result,
            unreadCount = data.optInt("unread_count", result.count { !it.isRead }),
            userId = data.optLong("user_id")
        )
    }

    suspend fun markRead(id: Long): S7SHInAppNotification {
        val data = api.post(path = "notifications/$id/read", authenticated = true).getJSONObject("data")
        return data.toModel()
    }

    suspend fun markAllRead() {
        api.post(path = "notifications/read-all", authenticated = true)
    }

    /**
     * Blank strings and the literal text null become Kotlin null. isNull covers missing keys and
     * JSON null for the wallet longs. eventKey falls back to notification:<id>, e.g.
     * notification:42. presentationGroup falls back to type:target_reference, e.g. order:17.
     */
    private fun JSONObject.toModel(): S7SHInAppNotification {
        return S7SHInAppNotification(
            id = optLong("id"),
            title = optString("title"),
            body = optString("body"),
            type = optString("type", "general"),
            targetType = optString("target_type").takeIf { it.isNotBlank() && it != "null" },
            targetReference = optString("target_reference").takeIf { it.isNotBlank() && it != "null" },
            couponCode = optString("coupon_code").takeIf { it.isNotBlank() && it != "null" },
            important = optBoolean("important", false),
            isRead = optBoolean("is_read"),
            createdAt = optString("created_at").takeIf { it.isNotBlank() && it != "null" },
            eventKey = optString("event_key", "notification:${optLong("id")}"),
            presentationGroup = optString("presentation_group", optString("type") + ":" + optString("target_reference")),
            walletAmountMinor = if (isNull("wallet_amount_minor")) null else optLong("wallet_amount_minor"),
            walletCurrency = optString("wallet_currency").takeIf { it.isNotBlank() && it != "null" },
            walletCredit = optBoolean("wallet_credit"),
            walletBeforeMinor = if (isNull("wallet_before_minor")) null else optLong("wallet_before_minor"),
            walletAfterMinor = if (isNull("wallet_after_minor")) null else optLong("wallet_after_minor"),
            attentionPrompt = optBoolean("attention_prompt"),
            customerName = optString("customer_name"),
            amountText = optString("amount_text").takeIf { it.isNotBlank() && it != "null" }
        )
    }
}
