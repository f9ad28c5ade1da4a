package com.garvevan.services.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.CurrencyBitcoin
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Single icons by key; "apps" is the fallback S7SHIconLibrary relies on. Unknown keys give null.
 */
object S7SHExtraIcons {
    /**
     * The key is trimmed, lower-cased and stripped of one leading "pack_" before matching, so "
     * PACK_Bolt " gives Bolt and "pack_pack_star" gives null. A null key reaches else through the
     * safe calls.
     */
    fun vector(key: String?): ImageVector? = when (key?.trim()?.lowercase()?.removePrefix("pack_")) {
        "apps" -> Icons.Outlined.Apps
        "bolt" -> Icons.Outlined.Bolt
        "brush" -> Icons.Outlined.Brush
        "card" -> Icons.Outlined.CreditCard
        "crypto" -> Icons.Outlined.CurrencyBitcoin
        "diamond" -> Icons.Outlined.Diamond
        "phone" -> Icons.Outlined.Phone
        "star" -> Icons.Outlined.Star
        "support" -> Icons.Outlined.SupportAgent
        "tv" -> Icons.Outlined.Tv
        "verified" -> Icons.Outlined.Verified
        "shamcash" -> Icons.Outlined.AccountBalanceWallet
        "bank" -> Icons.Outlined.AccountBalance
        "gift" -> Icons.Outlined.Redeem
        else -> null
    }
}
