package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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

/**
 * Button row content for the confirm action. The icon has no content description because the label
 * beside it already names the action.
 */
private val walletButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AccountBalanceWallet, null, Modifier.size(19.dp))
    Spacer(Modifier.width(7.dp))
    Text("شحن المحفظة")
}

private val laterButtonContent: @Composable RowScope.() -> Unit = { Text("لاحقًا") }

/**
 * The 56dp box centers a 30dp icon, so the circular surface wrapping it comes out 56dp across.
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

private val iconSurface: @Composable () -> Unit = {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        content = iconBoxContent,
    )
}

/**
 * Dialog title, passed directly as the title slot.
 */
private val chargePromptText: @Composable () -> Unit = { Text("اشحن محفظتك للمتابعة", fontWeight = FontWeight.Bold) }

@Composable
fun TicketWalletPrompt(info: TicketWalletInfo, onDismiss: () -> Unit, onTopUp: () -> Unit) {
    // Dismissing by tapping outside and pressing the later button both call onDismiss, so callers
    // cannot tell the two apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { iconSurface() },
        title = chargePromptText,
        text = { Text("دفع هذه التذكرة يحتاج ${"%.2f".format(info.shortfall)} ${info.currency} إضافية.") },
        confirmButton = { Button(onTopUp) { walletButtonContent() } },
        dismissButton = {
            TextButton(onDismiss) { laterButtonContent() }
        },
    )
}
