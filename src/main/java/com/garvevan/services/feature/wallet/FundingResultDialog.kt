/*
 * Shows the final state of a funding request from a status JSON object. It shows a receipt view
 * when status is "credited" and a receipt object is present, and otherwise shows the status label
 * and the server message. Every branch reads the JSON through opt* lookups, so a missing key falls
 * back to an empty string or zero instead of throwing. Both the close icon and dismissing outside
 * the dialog go through onClose.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvevan.services.ui.components.DamascusTime
import org.json.JSONObject

/**
 * Final result of a tracked funding request (GET payments/{ref}/status): the credited receipt or
 * the reason it ended. Showing it records the receipt as handled for this session.
 */
@Composable
fun FundingResultDialog(result: JSONObject, onClose: () -> Unit, onWallet: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed on result, so recomposing with the same object does not report again. A different
    // result object restarts the effect.
    LaunchedEffect(result) { reportFundingReceipt(context, result) }
    // Any other status goes to the failure branch, including a missing one, because optString then
    // returns "".
    val credited = result.optString("status") == "credited"
    val receipt = result.optJSONObject("receipt")
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(22.dp)) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (credited) "تمت إضافة الرصيد" else "لم يكتمل طلب الشحن", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = onClose, content = ComposableSingletonsFundingResultDialog.CloseIcon)
                }
                // A credited status without a receipt object still shows the failure layout, with
                // status_label and message.
                if (credited && receipt != null) {
                    CreditPreview(receipt.optString("net_usd"), "أضيف إلى محفظتك")
                    ReceiptLine("طريقة الدفع", receipt.optString("method_name"))
                    // optLong returns 0 when after_minor is absent, so entryMoney then receives 0.
                    // The currency falls back to "USD" only when that key is missing.
                    ReceiptLine("الرصيد بعد الشحن", entryMoney(receipt.optLong("after_minor"), receipt.optString("currency", "USD")))
                    ReceiptLine("وقت الإضافة", DamascusTime.display(receipt.optString("credited_at")))
                } else {
                    Text(result.optString("status_label"), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                    // optString turns a JSON null into the text "null", so both that text and
                    // blank text are filtered out before the message is shown.
                    result.optString("message").takeUnless { it.isBlank() || it == "null" }?.let { Text(it, textAlign = TextAlign.Center) }
                }
                // The reference shows in both branches. The copy button below puts the same
                // optString value on the clipboard, so a request with no reference copies an empty
                // string.
                ReceiptLine("رقم الطلب", result.optString("reference"))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { clipboard.setText(AnnotatedString(result.optString("reference"))) }, modifier = Modifier.weight(1f), content = ComposableSingletonsFundingResultDialog.CopyButtonContent)
                    Button(onClick = onWallet, modifier = Modifier.weight(1f), content = ComposableSingletonsFundingResultDialog.WalletButtonContent)
                }
            }
        }
    }
}
