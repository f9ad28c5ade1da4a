package com.garvevan.services.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Subscriptions
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Category packs: the keys S7SHIconLibrary.fallbackForSlug gives, also accepted with a "pack_"
 * prefix (payment-method keys). Unknown keys give null.
 */
object S7SHIconPacks {
    /**
     * Uses the same normalisation as S7SHExtraIcons.vector, so " Pack_Games" matches "games". Keys
     * only S7SHExtraIcons knows, such as "apps", give null here.
     */
    fun vector(key: String?): ImageVector? = when (key?.trim()?.lowercase()?.removePrefix("pack_")) {
        "games" -> Icons.Outlined.SportsEsports
        "gift_cards" -> Icons.Outlined.CardGiftcard
        "subscriptions" -> Icons.Outlined.Subscriptions
        "mobile" -> Icons.Outlined.PhoneAndroid
        "wallet" -> Icons.Outlined.AccountBalanceWallet
        "internet" -> Icons.Outlined.Wifi
        "social" -> Icons.Outlined.Forum
        "store" -> Icons.Outlined.Storefront
        else -> null
    }
}
