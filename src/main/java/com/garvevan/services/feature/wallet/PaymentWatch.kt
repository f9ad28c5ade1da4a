/*
 * Shows the payment watch screens and drives their polling. ObservePayments starts pollPayments
 * only while the lifecycle is STARTED, and pollPayments calls PaymentWatchViewModel.refresh every
 * six seconds. PaymentAmountOfferDialog reads the view model's amountOffer and renders only while
 * that offer and its nested amount_offer object exist. Its buttons call answerAmount, and the
 * dialog disappears once a successful decision clears amountOffer. CreditPreview and ReceiptLine
 * are small display pieces, and PaymentContactGate is a full-screen notice built from a hold JSON
 * object, with contact icons and a back action.
 */
package com.garvevan.services.feature.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.LockClock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garvevan.services.R
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange
import kotlinx.coroutines.delay
import org.json.JSONObject

// Refreshes the payment state every six seconds until cancelled.
internal suspend fun pollPayments(vm: PaymentWatchViewModel) {
    // The loop has no exit of its own and ends only through cancellation, which delay and refresh
    // both let propagate; the value refresh returns is ignored.
    while (true) {
        vm.refresh()
        delay(6_000)
    }
}

@Composable
fun ObservePayments(vm: PaymentWatchViewModel) {
    val owner = LocalLifecycleOwner.current
    // Collection runs only while the owner is at least STARTED; repeatOnLifecycle cancels
    // pollPayments(vm) on stop and restarts it on the next start, so payments are not gathered
    // while the screen is in the background. Keying on owner and vm relaunches the loop if either
    // changes.
    LaunchedEffect(owner, vm) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { pollPayments(vm) } }
}

@Composable
fun PaymentAmountOfferDialog(vm: PaymentWatchViewModel) {
    // Each early return emits nothing, so the dialog shows only while amountOffer holds an object
    // containing an amount_offer field; receipt is that outer object and offer is the nested one
    // that carries the amounts.
    val receipt = vm.amountOffer ?: return
    val offer = receipt.optJSONObject("amount_offer") ?: return
    // A missing requires_first_review counts as false; the flag switches the explanation, the
    // credit label and the accept button text between two wordings.
    val firstReview = offer.optBoolean("requires_first_review", false)
    // The empty onDismissRequest means back presses and taps outside do not close the dialog; only
    // a successful accept or reject removes it.
    Dialog(onDismissRequest = {}) {
        Surface(shape = RoundedCornerShape(22.dp), tonalElevation = 6.dp, border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.30f))) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.AccountBalanceWallet, null, Modifier.size(30.dp), S7SHOrange); Text("حوالتك وصلت بمبلغ مختلف", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
                Text(if (firstReview) "راجع المبلغ الفعلي والصافي. بعد موافقتك تراجع الإدارة حساب المرسل لاعتماد أول إيداع." else "يمكنك إكمال الإيداع بالمبلغ الفعلي. راجع صافي الرصيد ثم اختر قرارك.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // optString yields an empty string for a missing net_usd, so the preview then
                // shows only the dollar sign.
                CreditPreview(offer.optString("net_usd"), if (firstReview) "صافي الرصيد بعد اعتماد الإدارة" else "صافي الرصيد الذي سيُضاف بعد موافقتك")
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The requested and received amounts come from separate fields, each
                        // paired with its own currency field.
                        Text("المبلغ المطلوب: ${offer.optString("original_paid")} ${offer.optString("original_currency")}")
                        Text("المبلغ الواصل: ${offer.optString("paid")} ${offer.optString("currency")}", fontWeight = FontWeight.Bold)
                    }
                }
                // answerAmount fills error when the decision request fails and clears it when a
                // new attempt starts.
                if (vm.error.isNotBlank()) Text(vm.error, color = MaterialTheme.colorScheme.error)
                // Both buttons are disabled while acknowledging is true, which together with the
                // guard in answerAmount keeps a second decision from being sent while one is in
                // flight.
                Button(onClick = { vm.answerAmount(true) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !vm.acknowledging, shape = RoundedCornerShape(16.dp)) {
                    Icon(Icons.Outlined.CheckCircle, null); Spacer(Modifier.width(8.dp)); Text(if (firstReview) "أوافق على التسوية وأرسل للمراجعة" else "أوافق، أضف الرصيد إلى محفظتي", textAlign = TextAlign.Center)
                }
                OutlinedButton(onClick = { vm.answerAmount(false) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !vm.acknowledging, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                    Icon(Icons.Outlined.Cancel, null); Spacer(Modifier.width(8.dp)); Text("أرفض المبلغ الفعلي")
                }
                if (vm.acknowledging) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { S7SHLoadingIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Text("جارٍ حفظ قرارك…", style = MaterialTheme.typography.bodySmall) }
                Text("عند الرفض لا يُضاف رصيد ولا تُرد الحوالة تلقائيًا؛ تراجع الإدارة طلبك.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun ReceiptLine(label: String, value: String) {
    // Stacks a muted label over a medium-weight value, both centered across the full width.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

/**
 * Appends a space and a dollar sign to the amount as given, so the amount must already be
 * formatted; for example, "12.50" displays as "12.50 $".
 */
@Composable
fun CreditPreview(amount: String, label: String = "سيُضاف إلى محفظتك") = Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = S7SHOrange.copy(alpha = 0.10f), contentColor = MaterialTheme.colorScheme.onSurface) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp); Text("$amount $", fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center) }
}

@Composable
fun PaymentContactGate(hold: JSONObject, refreshing: Boolean, onBack: () -> Unit) {
    // System back calls the same onBack as the button at the bottom, so both exits behave alike.
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize()) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // maxHeight is measured after the safe-drawing padding and the 12dp vertical padding.
            // A space of 500dp counts as compact and gets 10dp gaps, a 56dp indicator, a 32dp icon
            // and a 20sp title, while 600dp gets 18dp, 70dp, 44dp and 23sp.
            val compact = maxHeight < 540.dp
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 18.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                S7SHLoadingIndicator(Modifier.size(if (compact) 56.dp else 70.dp))
                Text("منصة الواحة", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Icon(Icons.Outlined.LockClock, null, Modifier.size(if (compact) 32.dp else 44.dp), S7SHOrange)
                Text("تم إيقاف الإيداع لحسابك", fontSize = if (compact) 20.sp else 23.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // weight with fill = false lets the message take at most the height the other
                // items leave and scroll inside it, without stretching when the text is short.
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Uses the server's message when the hold has one and the built-in notice
                    // otherwise.
                    Text(
                        hold.optString("message", "لاحظنا عملية دفع مشبوهة من حسابك. تم فرض حظر إيداع لحسابك. تواصل معنا لفك الحظر."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                }
                // optJSONArray gives null when contacts is missing or not an array, and that null
                // is passed on unchanged, tagged with the deposit_block source.
                ContactIcons(hold.optJSONArray("contacts"), source = "deposit_block")
                FilledTonalButton(
                    onClick = onBack,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text(stringResource(R.string.back)) }
            }
        }
    }
}
