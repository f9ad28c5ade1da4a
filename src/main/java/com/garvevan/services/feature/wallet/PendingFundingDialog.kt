/*
 * Shows a blocking notice for an existing funding request, built from its status_label, amount,
 * currency and reference fields. Its buttons forward to onContinue, onLater and onClose. While the
 * dialog is in composition, it flags itself to FundingReceiptSignals under an owner token that is
 * unique to each instance. It returns ReviewDialogDisposable(owner) as the handler that runs when
 * the dialog leaves composition.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvevan.services.ui.theme.S7SHOrange
import org.json.JSONObject

/**
 * Shown when a funding request still under review blocks a new one; the user can follow that
 * request, leave for later, or close.
 */
@Composable
fun PendingFundingDialog(request: JSONObject, onContinue: () -> Unit, onLater: () -> Unit, onClose: () -> Unit) {
    // While this dialog is visible the receipt popups elsewhere hold back.
    val owner = remember { Any() }
    // Keyed on owner, which is remembered once, so the flag is set a single time for each dialog
    // instance rather than on every recomposition.
    DisposableEffect(owner) {
        FundingReceiptSignals.setReviewDialog(owner, true)
        ReviewDialogDisposable(owner)
    }
    // Both the close icon and dismissing outside the dialog call onClose. onLater is reached only
    // through its own button.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(22.dp)) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = onClose, content = ComposableSingletonsPendingFundingDialog.CloseIcon)
                }
                Surface(shape = CircleShape, color = S7SHOrange.copy(alpha = .12f), content = ComposableSingletonsPendingFundingDialog.HourglassIcon)
                Text("لديك طلب شحن قيد المراجعة", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                Text(request.optString("status_label"), color = S7SHOrange)
                // Missing fields become empty strings. For example, amount "5000", currency "USD"
                // and reference "R1" print as "5000 USD · R1".
                Text("${request.optString("amount")} ${request.optString("currency")} · ${request.optString("reference")}", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                Text("لا يمكن بدء طلب شحن جديد حتى تنتهي مراجعة هذا الطلب.", textAlign = TextAlign.Center)
                Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), content = continueCurrentRequestButtonContent)
                OutlinedButton(onClick = onLater, modifier = Modifier.fillMaxWidth(), content = continueLaterButtonContent)
            }
        }
    }
}
