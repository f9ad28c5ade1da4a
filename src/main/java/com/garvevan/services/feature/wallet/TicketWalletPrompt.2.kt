package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Modal that blocks ordering a service or opening a ticket until the wallet is funded; the caller
 * decides when to show it and handles both outcomes.
 */
@Composable
fun TicketWalletPrompt(
    reason: String,
    onDismiss: () -> Unit,
    onFund: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the later button,
    // so both paths must be treated alike.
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
                // The caller's specific reason, shown dimmer below the fixed explanation; an empty
                // string still takes a line and spacing.
                Text(reason, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        shape = RoundedCornerShape(22.dp)
    )
}
