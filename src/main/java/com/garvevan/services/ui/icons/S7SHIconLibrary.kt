/*
 * Maps icon keys to vector images and maps free-form slugs to those keys, so a caller can turn a
 * slug into a key with fallbackForSlug and then into an image with vector.
 */
package com.garvevan.services.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object S7SHIconLibrary {
    /**
     * Only the games check trims and lowercases the key, so " Games " gives the gamepad, while the
     * other lookups receive the key unchanged. If neither lookup finds the key, the apps icon is
     * returned, and requireNotNull throws IllegalArgumentException if that lookup also returns
     * null.
     */
    fun vector(key: String?): ImageVector {
        if (key?.trim()?.lowercase() == "games") return S7SHGamepadIcon.vector
        return S7SHIconPacks.vector(key)
            ?: S7SHExtraIcons.vector(key)
            ?: requireNotNull(S7SHExtraIcons.vector("apps"))
    }

    /**
     * The first matching substring wins, so the order of branches settles overlaps:
     * "game-gift-cards" gives games and "phone-store" gives mobile. Null or unmatched slugs give
     * apps.
     */
    fun fallbackForSlug(slug: String?): String {
        val s = slug.orEmpty().lowercase()
        return when {
            s.contains("game") -> "games"
            s.contains("gift") || s.contains("card") -> "gift_cards"
            s.contains("sub") || s.contains("stream") -> "subscriptions"
            s.contains("mobile") || s.contains("phone") || s.contains("telecom") -> "mobile"
            s.contains("wallet") || s.contains("balance") -> "wallet"
            s.contains("internet") || s.contains("wifi") -> "internet"
            s.contains("social") || s.contains("chat") -> "social"
            s.contains("shop") || s.contains("store") -> "store"
            else -> "apps"
        }
    }
}
