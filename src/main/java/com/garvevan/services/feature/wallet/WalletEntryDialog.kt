/*
 * Provides two wallet dialogs and the small helpers they use. The first WalletEntryDialog is the
 * top-up entry point: it offers a new checkout, support and help, and offers to resume a saved
 * OxaPay invoice only when a pending checkout URL exists. The second shows one wallet ledger entry
 * read from a JSONObject. It uses a top-up layout when the entry holds a payment object and a
 * plain movement layout otherwise. EntryCell, EntryCopyCard and entryMoney render the label/value
 * pairs, copyable identifiers and minor-unit balances used in that detail view.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shSuccessColor
import java.math.BigDecimal
import org.json.JSONObject

private val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "إغلاق",
    )
}

private val followUpText: @Composable RowScope.() -> Unit = { Text("متابعة فاتورة OxaPay المحفوظة") }

private val supportText: @Composable RowScope.() -> Unit = { Text("مشكلة بهذه العملية؟ تواصل مع الدعم") }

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
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("الشحن يفتح نافذة الدفع المحلية.")
                    // Help is an icon button next to the note. It only calls onWalletHelp, and the
                    // dialog itself stays open.
                    IconButton(onWalletHelp) { Icon(Icons.AutoMirrored.Outlined.Help, "مساعدة المحفظة") }
                }
            }
        },
        confirmButton = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The resume button appears only when the URL is non-null. The invoice id is
                // passed through even when it is null, so the callback must accept a missing id.
                if (pendingOxaPayCheckoutUrl != null) {
                    OutlinedButton(onClick = { onOpenPendingWalletCheckout(pendingOxaPayCheckoutUrl, pendingOxaPayInvoiceId) }) {
                        followUpText()
                    }
                }
                // A new checkout is always offered, whether or not a pending invoice exists.
                Button(onOpenNewWalletCheckout) { Text("شحن مبلغ جديد") }
                OutlinedButton(onOpenSupport) {
                    supportText()
                }
            }
        },
        dismissButton = {
            IconButton(onDismiss) {
                // The close icon takes the place of a text dismiss button and calls the same
                // onDismiss as tapping outside the dialog.
                closeIcon()
            }
        }
    )
}

/**
 * Detail view for one ledger entry. The entry's reference keys the remembered UI flags. Whether a
 * payment object is present decides the layout, status, labels and which identifiers can be
 * copied. Missing JSON fields fall back to defaults through optString and optLong instead of
 * throwing.
 */
@Composable
fun WalletEntryDialog(
    entry: JSONObject,
    displayAmount: String,
    date: String,
    walletCurrency: String,
    onClose: () -> Unit,
    onSupport: (() -> Unit)? = null
) {
    val uri = LocalUriHandler.current
    // Keyed on the reference, so the browser-error note resets when a different entry is shown in
    // the same place. The showMore flag below is keyed the same way.
    val openError = remember(entry.optString("reference")) { mutableStateOf(false) }
    val payment = entry.optJSONObject("payment")
    // Success means a payment with status credited or, for a plain movement, a status of posted.
    // Any other value, including a missing one, counts as not successful and switches the colours
    // to S7SHOrange.
    val success = if (payment != null) (payment.optString("status") == "credited") else (entry.optString("status") == "posted")
    val showMore = remember(entry.optString("reference")) { mutableStateOf(false) }
    // Screen height in dp, used below to cap the dialog. On an 800dp screen the column grows to at
    // most 656dp and scrolls beyond that.
    val viewport = LocalConfiguration.current.screenHeightDp.dp
    val statusColor = if (success) s7shSuccessColor() else S7SHOrange
    // Prefer the net USD amount reported by the payment, otherwise the caller's display amount
    val amount = payment?.optString("net_usd")?.takeIf { it.isNotBlank() && it != "null" }?.let { "$it $" } ?: displayAmount
    // Uses a bare Dialog rather than AlertDialog, so the title row, close button and all spacing
    // are drawn here.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(22.dp), border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.22f))) {
            Column(Modifier.fillMaxWidth().heightIn(max = viewport * 0.82f).verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (payment == null) "تفاصيل الحركة" else "تفاصيل الشحن", fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) { Icon(Icons.Outlined.Close, null) }
                }
                Surface(shape = RoundedCornerShape(14.dp), color = statusColor.copy(alpha = 0.1f)) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Choosing the label: plain movements use type_label with a default,
                            // and payments use one label when credited and another for any other
                            // status. The status line falls back to a default only for plain
                            // movements; a payment without status_label shows an empty string.
                            Text(if (payment == null) entry.optString("type_label", "المبلغ") else if (success) "الرصيد المضاف" else "صافي الطلب", style = MaterialTheme.typography.labelLarge)
                            Text(if (payment == null) entry.optString("status_label", "مسجلة") else payment.optString("status_label"), color = statusColor, fontSize = 12.sp)
                        }
                        // The amount comes from net_usd when it is neither blank nor the literal
                        // text null. For example, net_usd 12.50 shows as 12.50 $; otherwise
                        // displayAmount is shown unchanged.
                        Text(amount, color = statusColor, fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
                    }
                }
                if (payment != null) {
                    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            EntryCell("طريقة الدفع", payment.optString("method_name", "—"), Modifier.weight(1f))
                            // The paid amount gets the Syrian pound suffix only when the currency
                            // is SYP; any other currency, or none, gets $. A missing paid field
                            // shows the dash followed by the suffix.
                            EntryCell("المبلغ المدفوع", payment.optString("paid", "—") + if (payment.optString("currency") == "SYP") " ل.س" else " $", Modifier.weight(1f))
                        }
                    }
                    val paymentUrl = payment.optString("payment_url")
                    // The open-payment button is shown only when OxaPayLinkPolicy.isAllowed
                    // returns true for the URL.
                    if (OxaPayLinkPolicy.isAllowed(paymentUrl)) {
                        // Failures from openUri are caught and stored. A failed tap shows the
                        // error text, and a later successful tap clears it.
                        OutlinedButton(onClick = { openError.value = runCatching { uri.openUri(paymentUrl) }.isFailure }, modifier = Modifier.fillMaxWidth()) { Text("فتح الدفع") }
                        if (openError.value) Text("تعذر فتح المتصفح. أعد المحاولة.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    }
                    // Blank values and the literal text null both count as absent, so no empty
                    // copy card is drawn.
                    val txn = payment.optString("transaction_number").takeUnless { it.isBlank() || it == "null" }
                    if (txn != null) EntryCopyCard("رقم عملية الدفع", txn)
                    // The payment's message is shown only for these four statuses; credited and
                    // all other statuses never show it.
                    if (payment.optString("status") in listOf("refunded", "rejected", "duplicate", "review")) {
                        val message = payment.optString("message").takeUnless { it.isBlank() || it == "null" }
                        if (message != null) Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                } else {
                    // Plain movements offer their reference for copying, shortened for display
                    // when long. A blank reference shows nothing.
                    entry.optString("reference").takeIf { it.isNotBlank() }?.let { EntryCopyCard("رقم الحركة", it, shorten = true) }
                }
                // The support button appears only when a handler is passed; the parameter defaults
                // to null.
                if (onSupport != null) OutlinedButton(onClick = onSupport, modifier = Modifier.fillMaxWidth()) { Text("الدعم") }
                Text(date, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                // Toggles the extra section. The flag resets when the entry's reference changes.
                TextButton(onClick = { showMore.value = !showMore.value }, modifier = Modifier.fillMaxWidth()) { Text(if (showMore.value) "إخفاء التفاصيل" else "تفاصيل إضافية") }
                if (showMore.value) {
                    if (payment != null) EntryCopyCard("رقم الطلب", payment.optString("reference", "—"), shorten = true)
                    // Balances appear only when available_before_minor is present. The after value
                    // is not checked, so if it is missing, optLong returns 0 and the dialog shows
                    // 0.00.
                    if (entry.has("available_before_minor")) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            EntryCell("الرصيد قبل", entryMoney(entry.optLong("available_before_minor"), walletCurrency), Modifier.weight(1f))
                            EntryCell("الرصيد بعد", entryMoney(entry.optLong("available_after_minor"), walletCurrency), Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts minor units using scale 2: 12345 with USD gives 123.45 $, with SYP gives 123.45 SYP,
 * and -5 gives -0.05. toPlainString keeps the result out of exponent notation.
 */
internal fun entryMoney(minor: Long, currency: String): String = BigDecimal.valueOf(minor, 2).toPlainString() + if (currency == "USD") " $" else " $currency"

/**
 * Shows the label above the value, with the label small and muted and the value semibold. Callers
 * pass a weight modifier so cells can share a row.
 */
@Composable
private fun EntryCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp); Text(value, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Shows a labelled value with a copy button. With shorten set and more than 22 characters, the
 * display keeps the first 10 and last 6 characters around an ellipsis, so a 30-character value
 * shows as 17 characters. The clipboard always receives the full value.
 */
@Composable
private fun EntryCopyCard(label: String, value: String, shorten: Boolean = false) {
    val clipboard = LocalClipboardManager.current
    // Keyed on the value, so the copied state resets for a new value. It changes only the icon's
    // content description, not anything visible.
    val copied = remember(value) { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            EntryCell(label, if (shorten && value.length > 22) value.take(10) + "…" + value.takeLast(6) else value, Modifier.weight(1f))
            IconButton(onClick = { clipboard.setText(AnnotatedString(value)); copied.value = true }) { Icon(Icons.Outlined.ContentCopy, contentDescription = if (copied.value) "تم النسخ" else "نسخ $label", tint = S7SHOrange) }
        }
    }
}
