/*
 * Holds reusable composable lambdas as top-level values: Arabic text labels and an orange wallet
 * icon. The two RowScope lambdas fit slots that take row content, such as a button's content
 * parameter. walletSurface draws walletIcon inside a tinted rounded surface and looks it up each
 * time it is composed.
 */
package com.garvevan.services.feature.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvevan.services.ui.theme.S7SHOrange

val rechargeButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(
        text = "شحن المحفظة"
            )
}

val backButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(
            text = "رجوع"
    )
}

val walletIcon: @Composable() (() -> Unit) = @Composable {
    // Padding is applied before size, so the 32 dp icon sits in a 64 dp square (16 + 32 + 16).
    Icon(
            imageVector = Icons.Outlined.AccountBalanceWallet,
            contentDescription = null,
            modifier = Modifier.padding(16.dp).size(32.dp),
            tint = S7SHOrange)
}

val walletSurface: @Composable() (() -> Unit) = @Composable {
    // The background is S7SHOrange at 12% opacity, a faint version of the icon's full-strength
    // tint.
    Surface(
            shape = RoundedCornerShape(18.dp),
            color = S7SHOrange.copy(alpha = 0.12f)
        ) {
        walletIcon()
    }
}

val insufficientBalanceText: @Composable() (() -> Unit) = @Composable {
    Text(
                text = "رصيدك غير كافٍ لإكمال الطلب",
                fontWeight = FontWeight.Bold
            )
}
