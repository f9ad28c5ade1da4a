package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The close button sits in the dismiss slot, so its content description is the only label it has.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "إغلاق",
    )
}

private val followUpText: @Composable RowScope.() -> Unit = { Text("متابعة فاتورة OxaPay المحفوظة") }

private val supportText: @Composable RowScope.() -> Unit = { Text("مشكلة بهذه العملية؟ تواصل مع الدعم") }

/**
 * Both pending values are nullable. The follow-up option is driven only by the checkout URL, and
 * the invoice id is passed through as it is, possibly null.
 */
@Composable
fun WalletEntryDialog(
    pendingOxaPayCheckoutUrl: String?,
    pendingOxaPayInvoiceId: String?,
    onDismiss: () -> Unit,
    onOpenNewWalletCheckout: () -> Unit,
    onOpenPendingWalletCheckout: (String, String?) -> Unit,
    onWalletHelp: () -> Unit,
    onOpenSupport: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("شحن المحفظة", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("بعد اختيار المبلغ والدفع ستعود تلقائيًا إلى مسار الحجز نفسه.")
                // The help button sits inline beside the sentence it explains and is vertically
                // centered on it.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("الشحن يفتح نافذة الدفع المحلية.")
                    IconButton(onWalletHelp) { Icon(Icons.AutoMirrored.Outlined.Help, "مساعدة المحفظة") }
                }
            }
        },
        confirmButton = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Without a saved checkout URL there is nothing to resume, so only the new top-up
                // and support buttons appear.
                if (pendingOxaPayCheckoutUrl != null) {
                    // The smart cast to non-null String holds because the parameter is a read-only
                    // val checked just above.
                    OutlinedButton(onClick = { onOpenPendingWalletCheckout(pendingOxaPayCheckoutUrl, pendingOxaPayInvoiceId) }) {
                        followUpText()
                    }
                }
                // A new top-up is always offered, even when a saved invoice could be resumed.
                Button(onOpenNewWalletCheckout) { Text("شحن مبلغ جديد") }
                OutlinedButton(onOpenSupport) {
                    supportText()
                }
            }
        },
        dismissButton = {
            IconButton(onDismiss) {
                closeIcon()
            }
        }
    )
}
