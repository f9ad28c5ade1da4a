/*
 * Builds the Arabic wallet top-up prompts shown when a paid action needs more wallet balance. One
 * TicketWalletPrompt overload takes a TicketWalletInfo and states the exact shortfall, building
 * its AlertDialog from the private composable lambdas declared at top level. The other overload
 * takes a free-text reason and builds its slots inline. In both, dismissing the dialog or tapping
 * the text button calls onDismiss, and the filled button calls the top-up callback, so navigation
 * and payment stay with the caller.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Content for the confirm button: a 19dp wallet icon, a 7dp gap, then the label. It is a RowScope
 * lambda because Button lays out its content in a row.
 */
private val walletButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AccountBalanceWallet, null, Modifier.size(19.dp))
    Spacer(Modifier.width(7.dp))
    Text("شحن المحفظة")
}

private val laterButtonContent: @Composable RowScope.() -> Unit = { Text("لاحقًا") }

/**
 * Centres a 30dp icon in a 56dp box, so the circular surface in iconSurface ends up 56dp across.
 */
private val iconBoxContent: @Composable () -> Unit = {
    Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Outlined.AccountBalanceWallet,
            null,
            Modifier.size(30.dp),
            MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/**
 * A circle filled with primaryContainer; the icon inside uses the matching onPrimaryContainer
 * colour from the same theme.
 */
private val iconSurface: @Composable () -> Unit = {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        content = iconBoxContent,
    )
}

private val chargePromptText: @Composable () -> Unit = { Text("اشحن محفظتك للمتابعة", fontWeight = FontWeight.Bold) }

/** The missing amount and its currency, shown in the wallet prompt. */
data class TicketWalletInfo(val shortfall: Double, val currency: String)

/**
 * Shortfall variant. The amount is formatted with Locale.US to two decimals, so a shortfall of
 * 3.456 in currency USD reads 3.46 USD on any device locale, never with a comma or locale-specific
 * digits.
 */
@Composable
fun TicketWalletPrompt(info: TicketWalletInfo, onDismiss: () -> Unit, onTopUp: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { iconSurface() },
        title = chargePromptText,
        text = { Text("دفع هذه التذكرة يحتاج ${"%.2f".format(Locale.US, info.shortfall)} ${info.currency} إضافية.") },
        confirmButton = { Button(onTopUp) { walletButtonContent() } },
        dismissButton = {
            TextButton(onDismiss) { laterButtonContent() }
        },
    )
}

/**
 * Reason variant. A fixed explanation line comes first, then the caller's reason in
 * onSurfaceVariant, stacked start-aligned 8dp apart, in a dialog with 22dp corners. Here onFund
 * does the job that onTopUp does in the other overload.
 */
@Composable
fun TicketWalletPrompt(
    reason: String,
    onDismiss: () -> Unit,
    onFund: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onFund) { Text("شحن المحفظة") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("لاحقاً") } },
        icon = { Icon(Icons.Outlined.AccountBalanceWallet, contentDescription = null) },
        title = { Text("شحن المحفظة مطلوب") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("قم بشحن محفظتك للتمكّن من طلب الخدمة أو فتح تذكرة دعم.")
                Text(reason, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        shape = RoundedCornerShape(22.dp)
    )
}
