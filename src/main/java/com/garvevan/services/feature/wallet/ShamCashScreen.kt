/*
 * Renders the wallet top-up flow as one scrolling Compose screen driven by ShamCashViewModel,
 * which holds the loaded JSON data, quotes, busy and error state. ShamCashScreen decides which
 * view to show: loading or error, a prepared browser payment, the current funding request, or the
 * method picker. Dialogs for pending review, final results and notices are drawn on top. From the
 * method picker, the amount and currency feed a live preview, and the view calls createTransfer or
 * prepareBrowserPayment. From a request, the user can pay, submit proof and answers, answer an
 * amount offer, or cancel.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.core.network.PaymentSignals
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Button and dialog contents are kept as top-level lambda values, so every composition passes the
 * same instance instead of building a new lambda.
 */
internal val continueLaterButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("متابعة لاحقًا من المحفظة", color = S7SHOrange)
}

internal val understoodButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("فهمت")
}

/**
 * The 12dp padding gives the warning glyph room inside the circular error-container surface that
 * wraps it.
 */
internal val rejectedWarningIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Outlined.WarningAmber,
        contentDescription = null,
        modifier = Modifier
            .padding(12.dp)
            .size(28.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

/**
 * Used as the icon of the notice dialog that ShamCashScreen shows whenever vm.notice is non-blank,
 * so every notice gets the rejected styling.
 */
internal val rejectedDialogIcon: @Composable (() -> Unit) = {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.errorContainer,
        content = rejectedWarningIcon,
    )
}

/**
 * The title is fixed, so the notice dialog shows this heading whatever text vm.notice carries.
 */
internal val rejectedDialogTitle: @Composable (() -> Unit) = {
    Text("تم رفض طلب شحن المحفظة", fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
}

internal val continueCurrentRequestButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("متابعة الطلب الحالي")
}

internal val notTransferredCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("لم أحوّل — إلغاء")
}

internal val backButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("العودة")
}

internal val notTransferredDialogTitle: @Composable (() -> Unit) = {
    Text("لم تحوّل المبلغ بعد؟")
}

internal val continueSavedRequestButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("متابعة الطلب المحفوظ")
}

internal val reloadMethodsButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("إعادة تحميل طرق الشحن")
}

internal val newTopUpButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("بدء شحن جديد / تغيير المبلغ")
}

internal val changeAmountButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("تغيير المبلغ")
}

internal val openPaymentPageButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("فتح صفحة الدفع في المتصفح")
}

/**
 * The error color marks this as the destructive choice; both places that show it call changeMethod
 * with true.
 */
internal val notPaidCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("لم أدفع — إلغاء وبدء طلب جديد", color = MaterialTheme.colorScheme.error)
}

internal val transactionHistoryButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("عرض سجل الحركات")
}

/**
 * The body of the clickable card shown instead of the amount form when the selected method has
 * requires_verification set; tapping the card calls the verify callback.
 */
internal val verifyAccountCardContent: @Composable (ColumnScope.() -> Unit) = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color(0xFFFFA447),
        )
        // Giving the text column weight 1 lets it take the width left after the fixed 32dp icon,
        // so long lines wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                "وثّق حسابك",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "هذه الطريقة تتطلب توثيق الهوية. اضغط للانتقال إلى صفحة التوثيق.",
                color = Color.White.copy(alpha = 0.88f),
                fontSize = 13.sp,
            )
        }
    }
}

internal val reloadQrButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("إعادة تحميل QR", color = Color(0xFFB45309))
}

/**
 * The icon and the label share one button row, separated by an 8dp spacer.
 */
internal val copyReceiveDetailsButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.ContentCopy, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("نسخ بيانات الاستلام")
}

internal val notTransferredYetCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("لم أحوّل بعد — إلغاء")
}

/**
 * Wallet funding: methods, amount with quote and deposit limit, the request being paid (receive
 * details, QR, proof, answers), the tracked wait until the result, and the amount-offer decision.
 * The graph calls it as (onBack, onOpenServices, initialPlanId) and as (onHome, onNext): onHome
 * leaves the screen, onNext opens identity verification.
 */
@Composable
fun ShamCashScreen(
    onBack: () -> Unit = {},
    onOpenServices: () -> Unit = {},
    initialPlanId: Int? = null,
    onHome: () -> Unit = onBack,
    onNext: () -> Unit = onOpenServices,
    vm: ShamCashViewModel = viewModel(),
) {
    // Collected from the app-wide PaymentSignals flow; while it holds a value, the whole funding
    // UI below is replaced by the contact gate.
    val hold by PaymentSignals.hold.collectAsState()
    val entranceChecked = remember { mutableStateOf(false) }
    // Keyed on vm, so the refresh loop runs once per view model and is cancelled when the screen
    // leaves composition; it receives the flag that the next effect watches.
    LaunchedEffect(vm) { refreshShamCashLoop(vm, entranceChecked) }
    // A request still under review is shown as soon as the first load completes.
    LaunchedEffect(entranceChecked.value) { if (entranceChecked.value) vm.blockNewRequest() }
    // The leave-payment cleanup is tied to the view model's presence in composition, so it runs
    // when the screen is removed, not on every recomposition.
    DisposableEffect(vm) { LeavePaymentDisposable(vm) }
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on owner and reference, so a new tracked reference re-registers the active reference
    // and a fresh resume observer, and no observer is added while nothing is tracked.
    vm.trackedReference?.let { reference ->
        // Receipts for the reference shown here are not repeated as popups; returning to the app refreshes it.
        DisposableEffect(owner, reference) {
            FundingReceiptSignals.activeReference.value = reference
            // The refresh runs in the composition's coroutine scope, so a refresh started by
            // ON_RESUME is cancelled if the screen leaves composition.
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) scope.launch { vm.refresh() } }
            owner.lifecycle.addObserver(observer)
            ReceiptObserverDisposable(owner, observer, reference)
        }
    }
    // All effects are declared before this early return, so polling, leave cleanup and receipt
    // tracking keep running while the gate covers the screen.
    hold?.let { PaymentContactGate(it, vm.busy, onHome); return }

    // The order matters: the funding state is finished, the wallet is signalled to show, and only
    // then does onHome leave the screen.
    val openWallet = { vm.finishFunding(); PaymentSignals.showWallet(); onHome() }
    // The dialog needs both the visibility flag and a non-null pending request; if either is
    // missing, nothing is drawn.
    if (vm.pendingReviewVisible) vm.pendingRequest()?.let { pending ->
        PendingFundingDialog(pending, onContinue = vm::viewPendingReview, onLater = { vm.dismissPendingReview(); onHome() }, onClose = vm::dismissPendingReview)
    }
    // Closing the result clears it and goes back to the method list; the wallet button takes the
    // shared openWallet path instead.
    vm.fundingResult?.let { result ->
        FundingResultDialog(result, onClose = { vm.finishFunding(); vm.browseMethods() }, onWallet = openWallet)
    }
    if (vm.notice.isNotBlank()) {
        // consumeNoticeAction() is called during composition, and the function it returns is the
        // handler used for both dismissing and confirming.
        AlertDialog(
            onDismissRequest = vm.consumeNoticeAction(),
            icon = rejectedDialogIcon,
            title = rejectedDialogTitle,
            text = { Text(vm.notice, textAlign = TextAlign.Center) },
            confirmButton = { Button(onClick = vm.consumeNoticeAction(), content = understoodButtonContent) },
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val data = vm.data
        val request = data?.optJSONObject("request")
        val prepared = vm.preparedPayment
        // The order of branches decides priority: loading while there is no data and no error; an
        // error with retry; a prepared browser payment before anything else; the current request
        // unless the user chose to browse methods; otherwise the method picker.
        when {
            data == null && vm.error.isBlank() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { S7SHLoadingIndicator() }
            data == null -> {
                Text(vm.error, color = MaterialTheme.colorScheme.error)
                OutlinedButton(onClick = vm::retryMethods, modifier = Modifier.fillMaxWidth(), content = reloadMethodsButtonContent)
            }
            prepared != null -> PreparedPaymentView(vm, prepared)
            !vm.browsingMethods && request != null -> FundingRequestView(vm, request, openWallet, onHome)
            else -> FundingMethodsView(vm, data, initialPlanId, onNext)
        }
        // Once data exists, the error is shown under whichever view is active rather than
        // replacing it.
        if (data != null && vm.error.isNotBlank()) Text(vm.error, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun FundingMethodsView(vm: ShamCashViewModel, data: JSONObject, initialPlanId: Int?, onVerify: () -> Unit) {
    val methodsArray = data.optJSONArray("methods")
    // A missing methods array gives an empty list, and entries that are not objects are skipped by
    // mapNotNull.
    val methods = (0 until (methodsArray?.length() ?: 0)).mapNotNull { methodsArray?.optJSONObject(it) }
    // Starts from initialPlanId, or 0 when none is given; if no method has id 0, nothing is
    // selected and the view stops after the list.
    var selectedId by rememberSaveable { mutableIntStateOf(initialPlanId ?: 0) }
    val method = methods.firstOrNull { it.optInt("id") == selectedId }
    var amount by rememberSaveable { mutableStateOf("") }
    val options = method?.optJSONArray("currency_options")
    // The currency codes come from the selected method's currency_options; entries that are not
    // objects are dropped.
    val codes = (0 until (options?.length() ?: 0)).mapNotNull { options?.optJSONObject(it)?.optString("code") }
    // Keyed on selectedId, so picking another method resets the currency to that method's first
    // code, or to "USD" when it has none.
    var currency by rememberSaveable(selectedId) { mutableStateOf(codes.firstOrNull() ?: "USD") }
    var consent by rememberSaveable { mutableStateOf(false) }
    val limit = data.optJSONObject("deposit_limit")
    // The result disables the continue button and is passed to both limit cards so they can show
    // the exceeded state.
    val exceeded = depositLimitExceeded(limit, method, amount, currency)
    // A change to method, amount or currency cancels the running preview and starts a new one, so
    // only the latest input is previewed.
    LaunchedEffect(selectedId, amount, currency) { vm.preview(selectedId, amount, currency) }
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // A saved request still awaiting payment is offered for resumption above the picker, even
    // while the user browses other methods.
    data.optJSONObject("request")?.takeIf { it.optString("status") == "awaiting_payment" }?.let { saved ->
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = S7SHOrange.copy(alpha = .08f)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("لديك طلب شحن محفوظ بانتظار الدفع: ${saved.optString("amount")} ${saved.optString("currency")}")
                OutlinedButton(onClick = vm.resumePaymentAction(), modifier = Modifier.fillMaxWidth(), content = continueSavedRequestButtonContent)
            }
        }
    }
    DepositLimitCard(limit, onVerifyIdentity = onVerify, slot = "top", exceeded = exceeded)
    Text("اختر طريقة الشحن", fontWeight = FontWeight.Bold, fontSize = 17.sp)
    if (methods.isEmpty()) OutlinedButton(onClick = vm::retryMethods, modifier = Modifier.fillMaxWidth(), content = reloadMethodsButtonContent)
    for (item in methods) {
        val selected = item.optInt("id") == selectedId
        Surface(
            onClick = { selectedId = item.optInt("id") },
            modifier = Modifier.fillMaxWidth(),
            enabled = item.optBoolean("enabled", true),
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) S7SHOrange else MaterialTheme.colorScheme.outlineVariant),
        ) {
            Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                PaymentMethodIcon(item.optString("icon_key"))
                Column(Modifier.weight(1f)) {
                    Text(item.optString("name"), fontWeight = FontWeight.Bold)
                    // When fee_percent is missing, "0" is shown.
                    Text("من ${item.optString("min_usd")} $ إلى ${item.optString("max_usd")} $ · عمولة ${item.optString("fee_percent", "0")}%", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    // Without a selected method, only the list and the top limit card are shown.
    if (method == null) return
    // Methods that need verification show only the verify card, so the amount field and the
    // continue button never appear for them.
    if (method.optBoolean("requires_verification")) {
        Card(onClick = onVerify, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF37134B)), content = verifyAccountCardContent)
        return
    }
    // Currency chips appear only when there is a real choice, that is, two or more codes.
    if (codes.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (code in codes) FilterChip(selected = code == currency, onClick = { currency = code }, label = { Text(code) })
    }
    OutlinedTextField(
        value = amount,
        onValueChange = { value -> amount = value.filter { it.isDigit() || it == '.' }.take(12) },
        modifier = Modifier.fillMaxWidth().bringIntoViewRequester(requester).onFocusEvent { if (it.isFocused) scope.launch { bringIntoViewAfterDelay(requester) } },
        label = { Text("المبلغ ($currency)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(14.dp),
    )
    // The key identifies the current input, for example method 3, amount "50", currency "USD"
    // gives "3|50|USD".
    val input = "$selectedId|$amount|$currency"
    // A quote computed for an earlier input does not match this key, so it is ignored. This keeps
    // a stale net amount from being shown or from enabling the button.
    val quote = vm.quote?.takeIf { vm.quoteInput == input }
    if (quote != null) CreditPreview(quote.optString("net_usd"))
    if (vm.quoteError.isNotBlank()) Text(vm.quoteError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    DepositLimitCard(limit, onVerifyIdentity = onVerify, slot = "after_amount", exceeded = exceeded)
    // Methods whose engine is "oxapay" skip the consent checkbox and go through the
    // browser-payment path instead of a transfer request.
    val oxaPay = method.optString("engine") == "oxapay"
    if (!oxaPay) Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = consent, onCheckedChange = { consent = it })
        Text("أوافق على مشاركة اسم المرسل مع فريق التحقق", fontSize = 13.sp)
    }
    // The button needs a quote for the current input, the limit not exceeded and the model not
    // busy; consent is passed to createTransfer but does not gate the button.
    Button(
        onClick = {
            if (oxaPay) vm.prepareBrowserPayment(selectedId, amount, currency, quote?.optString("net_usd").orEmpty(), method.optString("name"), method.optBoolean("sandbox"))
            else vm.createTransfer(selectedId, amount, currency, consent)
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
        enabled = quote != null && !exceeded && !vm.busy,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
    ) { Text(if (vm.busy) "جارٍ التجهيز…" else "متابعة", fontWeight = FontWeight.Bold) }
}

@Composable
private fun PreparedPaymentView(vm: ShamCashViewModel, prepared: PreparedBrowserPayment) {
    val uri = LocalUriHandler.current
    Text(prepared.methodName, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    CreditPreview(prepared.netUsd)
    Text("المبلغ: ${prepared.amount} ${prepared.currency}")
    if (prepared.sandbox) Text("وضع تجريبي", color = S7SHOrange, fontSize = 12.sp)
    // The view model gets an opener that reports success as a Boolean; runCatching turns any
    // exception from openUri into false.
    Button(onClick = { vm.openPreparedPayment { url -> runCatching { uri.openUri(url) }.isSuccess } }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, content = openPaymentPageButtonContent)
    // Changing the amount goes back to the method list without opening the payment page.
    OutlinedButton(onClick = vm::browseMethods, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, content = changeAmountButtonContent)
}

@Composable
private fun FundingRequestView(vm: ShamCashViewModel, request: JSONObject, openWallet: () -> Unit, onHome: () -> Unit) {
    val reference = request.optString("reference")
    val status = request.optString("status")
    val uri = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = S7SHOrange.copy(alpha = .08f)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(request.optString("method_name"), fontWeight = FontWeight.Bold, fontSize = 17.sp)
            Text("المبلغ: ${request.optString("amount")} ${request.optString("currency")} · الصافي ${request.optString("net_usd")} $")
            Text(request.optString("status_label"), color = S7SHOrange)
            Text(reference, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    val offer = request.optJSONObject("amount_offer")
    // A status of awaiting_confirmation with no amount_offer falls through to the waiting branch.
    // Only awaiting_payment requests reach the oxapay or manual-transfer branches.
    when {
        status == "awaiting_confirmation" && offer != null -> {
            Text("حوالتك وصلت بمبلغ مختلف", fontWeight = FontWeight.Bold)
            CreditPreview(offer.optString("net_usd"), "صافي الرصيد بعد موافقتك")
            Text("المبلغ المطلوب: ${offer.optString("original_paid")} ${offer.optString("original_currency")}")
            Text("المبلغ الواصل: ${offer.optString("paid")} ${offer.optString("currency")}", fontWeight = FontWeight.Bold)
            // Accept and reject send the same token with true or false; both are disabled while
            // busy, so a decision cannot be sent twice at once.
            Button(onClick = { vm.amountDecision(reference, offer.optString("token"), true) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("أوافق، أضف الرصيد إلى محفظتي") }
            OutlinedButton(onClick = { vm.amountDecision(reference, offer.optString("token"), false) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, content = ComposableSingletonsPaymentWatch.RejectButtonContent)
            TextButton(onClick = openWallet, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsPaymentWatch.BackToWalletButtonContent)
        }
        status != "awaiting_payment" -> {
            // Submitted: the status is polled until a final result arrives.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { S7SHLoadingIndicator(Modifier.size(56.dp)) }
            // The fallback text is used when the message is blank or is the literal text "null".
            Text(request.optString("message").takeUnless { it.isBlank() || it == "null" } ?: "نتحقق من دفعتك، سيصلك إشعار عند إضافة الرصيد.", textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            OutlinedButton(onClick = onHome, modifier = Modifier.fillMaxWidth(), content = continueLaterButtonContent)
            TextButton(onClick = openWallet, modifier = Modifier.fillMaxWidth(), content = transactionHistoryButtonContent)
            // The not-paid cancel is offered only while the status is "checking", not in other
            // waiting states.
            if (status == "checking") TextButton(onClick = { vm.changeMethod(reference, true) {} }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, content = notPaidCancelButtonContent)
        }
        request.optString("engine") == "oxapay" -> {
            val url = request.optString("payment_url")
            // The open button appears only when the link policy accepts the URL and the invoice is
            // not already paid or expired; opening failures are swallowed by runCatching.
            if (OxaPayLinkPolicy.isAllowed(url) && request.optString("invoice_state") !in listOf("paid", "expired")) {
                Button(onClick = { runCatching { uri.openUri(url) } }, modifier = Modifier.fillMaxWidth(), content = openPaymentPageButtonContent)
            }
            // Lets the user ask for the invoice state on demand instead of waiting for the next
            // refresh.
            OutlinedButton(onClick = { vm.refreshOxaPay(reference) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("تحديث حالة الدفع") }
            TextButton(onClick = { vm.changeMethod(reference, true) {} }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, content = notPaidCancelButtonContent)
        }
        else -> ManualTransferView(vm, request, clipboard)
    }
}

@Composable
private fun ManualTransferView(vm: ShamCashViewModel, request: JSONObject, clipboard: ClipboardManager) {
    val reference = request.optString("reference")
    val receive = request.optJSONObject("receive")
    // Every piece of local state is keyed on the reference, so switching to another request clears
    // the cancel prompt, the chosen proof and the answers.
    var confirmCancel by remember(reference) { mutableStateOf(false) }
    val selected = remember(reference) { mutableStateOf<Pair<String, String>?>(null) }
    val saved = remember(reference) { mutableStateOf<String?>(null) }
    val answers = remember(reference) { mutableStateMapOf<String, String>() }
    if (receive != null) {
        // Every non-blank value of the receive object becomes one line. The copy button joins
        // these same lines with newlines, so what is copied matches what is shown.
        val lines = receive.keys().asSequence().map { key -> receive.optString(key) }.filter { it.isNotBlank() }.toList()
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("بيانات الاستلام", fontWeight = FontWeight.Bold)
                for (line in lines) Text(line, fontWeight = FontWeight.SemiBold)
                OutlinedButton(onClick = { clipboard.setText(AnnotatedString(lines.joinToString("\n"))) }, modifier = Modifier.fillMaxWidth(), content = copyReceiveDetailsButtonContent)
            }
        }
    }
    vm.qrImage?.let { Image(it, contentDescription = "رمز QR للدفع", modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp)) }
    if (vm.qrLoading) S7SHLoadingIndicator(Modifier.size(32.dp), strokeWidth = 2.dp)
    // Reload is offered only when there is no image, no load in progress, and safePaymentGuide
    // accepts the request's qr_url.
    if (vm.qrImage == null && !vm.qrLoading && safePaymentGuide(request.optString("qr_url"))) {
        TextButton(onClick = vm.retryQrAction(), content = reloadQrButtonContent)
    }
    request.optString("guide").takeUnless { it.isBlank() || it == "null" }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    PaymentProofCard(request, vm, selected, saved)
    val questionsArray = request.optJSONArray("questions")
    val questions = (0 until (questionsArray?.length() ?: 0)).mapNotNull { questionsArray?.optJSONObject(it) }
    for (question in questions) {
        val key = question.optString("key")
        OutlinedTextField(
            value = answers[key].orEmpty(),
            onValueChange = { answers[key] = it.take(190) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(question.optString("label") + if (question.optBoolean("required")) " *" else "") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
    }
    val proof = request.optJSONObject("payment_proof")
    // Without a payment_proof object the mode is "hidden"; with one that lacks a mode, it is
    // "optional". Every required question must also have a non-blank answer. For example, one
    // required question left empty disables the button.
    val canSubmit = paymentProofCanSubmit(proof?.optString("mode", "optional") ?: "hidden", proof?.optBoolean("attached") == true, selected.value?.second, saved.value) &&
        questions.none { it.optBoolean("required") && answers[it.optString("key")].isNullOrBlank() }
    Button(
        onClick = { vm.submit(reference, answers.toMap()) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
        enabled = canSubmit && !vm.busy,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
    ) { Text(if (vm.busy) "جارٍ الإرسال…" else "أرسلت المبلغ، تحقق من دفعتي", fontWeight = FontWeight.Bold) }
    // This is the same changeMethod call as the not-paid buttons, but with false.
    OutlinedButton(onClick = { vm.changeMethod(reference, false) {} }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, content = newTopUpButtonContent)
    TextButton(onClick = { confirmCancel = true }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, content = notTransferredYetCancelButtonContent)
    // Cancelling needs a second confirmation, and the dialog closes itself before calling cancel.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = notTransferredDialogTitle,
            text = { Text("سيُلغى طلب الشحن الحالي ويمكنك بدء طلب جديد.") },
            confirmButton = { Button(onClick = { confirmCancel = false; vm.cancel(reference) }, content = notTransferredCancelButtonContent) },
            dismissButton = { TextButton(onClick = { confirmCancel = false }, content = backButtonContent) },
        )
    }
}
