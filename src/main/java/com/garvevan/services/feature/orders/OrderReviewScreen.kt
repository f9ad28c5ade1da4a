/*
 * Builds the order review step: it reloads the chosen service, decodes the inputs entered earlier
 * from a JSON payload, and shows a summary, an optional coupon box, the price and a submit button.
 * OrderReviewScreen picks between loading, error and content views from the view model's state,
 * and ReviewOneScreenContent holds all review state keyed on the current selection. While no
 * coupon is entered, a server quote is fetched. Once a coupon is entered, the quote is dropped and
 * the total comes from a coupon preview instead. Submitting stays disabled until the price source
 * that applies is present. The coupon check and the submit run in coroutines and receive live
 * state holders, so they can write results back and see later edits.
 */
package com.garvevan.services.feature.orders

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.core.money.PersonalPricing
import com.garvevan.services.data.repository.CouponPreview
import com.garvevan.services.data.repository.S7SHOrdersRepository
import com.garvevan.services.feature.service.ServiceContactMode
import com.garvevan.services.feature.service.ServiceDetails
import com.garvevan.services.feature.service.ServiceExecutionMode
import com.garvevan.services.feature.service.ServiceOption
import com.garvevan.services.feature.service.ServiceOrderMode
import com.garvevan.services.feature.service.ServiceUiState
import com.garvevan.services.feature.service.ServiceViewModel
import com.garvevan.services.feature.service.forSelection
import com.garvevan.services.ui.components.CopyValueRow
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.components.S7SHPageHeader
import com.garvevan.services.ui.icons.S7SHIconLibrary
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Entry composable for the review route. The route arguments identify the service, the chosen
 * option and the serialized form inputs, and onOrderCreated receives a String once an order is
 * created.
 */
@Composable
fun OrderReviewScreen(
    categoryId: String,
    serviceId: String,
    selectedOptionId: String?,
    payloadJson: String,
    onBack: () -> Unit,
    onOrderCreated: (String) -> Unit,
    viewModel: ServiceViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    // The payload is decoded only when payloadJson changes, not on every recomposition.
    val inputValues = remember(payloadJson) { OrderPayloadCodec.decode(payloadJson) }
    // Reloads the service whenever the category or service id changes. Until that finishes, the
    // view model's state decides what is drawn below the header.
    LaunchedEffect(categoryId, serviceId) { viewModel.loadService(categoryId, serviceId) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        S7SHPageHeader(title = "مراجعة الطلب", onBack = onBack)
        // Content shows the review. Loading shows a centered spinner. Any other state shows the
        // Error message, or a fixed fallback text when the state is not an Error.
        when (val content = state) {
            is ServiceUiState.Content -> ReviewOneScreenContent(
                details = content.service,
                selectedOptionId = selectedOptionId,
                inputValues = inputValues,
                onOrderCreated = onOrderCreated,
                modifier = Modifier.weight(1f),
            )
            ServiceUiState.Loading -> Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { S7SHLoadingIndicator() }
            else -> Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                Text(
                    (content as? ServiceUiState.Error)?.message ?: "تعذر العثور على الخدمة.",
                    modifier = Modifier.padding(20.dp),
                )
            }
        }
    }
}

/**
 * Holds every piece of review state. The state is reset whenever preparedRequestKey changes, so a
 * different service, option or input set never reuses a stale quote, coupon result or error.
 */
@Composable
private fun ReviewOneScreenContent(
    details: ServiceDetails,
    selectedOptionId: String?,
    inputValues: Map<String, String>,
    onOrderCreated: (String) -> Unit,
    modifier: Modifier,
) {
    // Narrows the service details to the chosen option and the entered inputs before anything
    // below reads options, prices or fields.
    val selectedDetails = details.forSelection(selectedOptionId, inputValues)
    val context = LocalContext.current
    // Built once per composition from the application context, so one repository instance serves
    // the quote, the coupon checks and the submit.
    val repository = remember { S7SHOrdersRepository(context.applicationContext) }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val selectedOption = selectedDetails.options.firstOrNull { it.id == selectedOptionId }
    // Only QUANTITY mode reads the quantity input. A missing or non-numeric value falls back to 1,
    // so "25" gives 25 and "abc" gives 1.
    val quantity = when (selectedDetails.orderMode) {
        ServiceOrderMode.QUANTITY -> inputValues["quantity"]?.toLongOrNull() ?: 1L
        else -> 1L
    }
    // A package id is sent only in OPTIONS mode and only when the option id parses as a Long. For
    // example "42" gives 42L, while a non-numeric id gives null.
    val packageId = (selectedDetails.orderMode == ServiceOrderMode.OPTIONS && selectedOptionId != null)
        .let { if (it) selectedOptionId?.toLongOrNull() else null }
    // Inputs sent to the provider exclude the quantity and the checkout coupon, which are passed
    // separately.
    val providerInputs = inputValues.filterKeys { it != "quantity" && it != "_checkout_coupon" }
    // Identity of the prepared request: service id, option id and the inputs sorted by key, so map
    // order does not matter. For example "svc|null|{a=1, b=2}". The _uid_receipt key is left out,
    // so a change to that key alone keeps the current coupon and quote state.
    val preparedRequestKey = selectedDetails.id + "|" + selectedOptionId + "|" +
        inputValues.filterKeys { it != "_uid_receipt" }.toSortedMap().toString()
    // Saveable, so a typed code survives configuration changes. It starts from the coupon carried
    // in the payload, if any.
    var couponCode by rememberSaveable(preparedRequestKey) { mutableStateOf(inputValues["_checkout_coupon"].orEmpty()) }
    // The state objects themselves are kept, not only their values, because the coupon check and
    // submit coroutines are handed these holders and write into them after suspension.
    val couponPreviewState = remember(preparedRequestKey) { mutableStateOf<CouponPreview?>(null) }
    var couponPreview by couponPreviewState
    val couponCheckingState = remember(preparedRequestKey) { mutableStateOf(false) }
    var couponChecking by couponCheckingState
    val couponCheckTokenState = remember(preparedRequestKey) { mutableIntStateOf(0) }
    var couponCheckToken by couponCheckTokenState
    val couponMessageState = remember(preparedRequestKey) { mutableStateOf<String?>(null) }
    var couponMessage by couponMessageState
    val submittingState = remember(preparedRequestKey) { mutableStateOf(false) }
    var submitting by submittingState
    val submitErrorState = remember(preparedRequestKey) { mutableStateOf<String?>(null) }
    var submitError by submitErrorState
    // Which request field the pager shows. It is saveable and may fall out of range when the field
    // list changes, so it is clamped where it is read.
    var requestFieldIndex by rememberSaveable(preparedRequestKey) { mutableIntStateOf(0) }

    val localTotalDecimal = when (selectedDetails.orderMode) {
        ServiceOrderMode.OPTIONS -> selectedOption?.let { BigDecimal.valueOf(it.price) }
        ServiceOrderMode.QUANTITY -> selectedDetails.unitPrice?.let { BigDecimal.valueOf(it).multiply(BigDecimal(quantity)) }
        ServiceOrderMode.DIRECT -> selectedDetails.fixedPrice?.let { BigDecimal.valueOf(it) }
        ServiceOrderMode.CUSTOM_AMOUNT -> inputValues["_customer_amount"]?.toBigDecimalOrNull()?.let { amount ->
            val fee = BigDecimal.valueOf(selectedDetails.customerFeeValue).let { value ->
                when (selectedDetails.customerFeeType.lowercase(Locale.ROOT)) {
                    "percentage" -> amount.multiply(value).divide(BigDecimal(100), 12, RoundingMode.HALF_UP)
                    "fixed" -> value
                    else -> BigDecimal.ZERO
                }
            }
            PersonalPricing.withCostExtra(
                amount + fee,
                amount,
                selectedDetails.customerMarkupBasisPoints,
                selectedDetails.unverifiedCostMarkupBasisPoints,
            )
        }
    }

    // Server quote for the order without a coupon. canSubmit requires it while the coupon box is
    // empty.
    val personalQuoteState = remember(preparedRequestKey) { mutableStateOf<JSONObject?>(null) }
    var personalQuote by personalQuoteState
    var quoteError by remember(preparedRequestKey) { mutableStateOf<String?>(null) }
    var quoteLoading by remember(preparedRequestKey) { mutableStateOf(false) }
    // Bumping this token is the only way to rerun the quote effect for the same key and code, and
    // the retry button does exactly that.
    val quoteRequestTokenState = remember(preparedRequestKey) { mutableIntStateOf(0) }
    var quoteRequestToken by quoteRequestTokenState

    // The server quote is only requested while no coupon code is entered.
    LaunchedEffect(preparedRequestKey, couponCode, quoteRequestToken) {
        // Clears the previous result first, so a stale quote can neither be shown nor enable
        // submitting while a new one loads.
        personalQuote = null
        quoteError = null
        // With a coupon entered, no quote is fetched and personalQuote stays null. The total then
        // comes only from a verified coupon preview.
        if (couponCode.isNotBlank()) {
            quoteLoading = false
            return@LaunchedEffect
        }

        quoteLoading = true
        try {
            // The coupon is sent empty on purpose, so this quote always reflects the price without
            // a coupon.
            personalQuote = repository.checkBalance(
                serviceId = selectedDetails.remoteId,
                packageId = packageId,
                quantity = quantity,
                inputPayload = providerInputs,
                couponCode = "",
            )
        } catch (error: kotlinx.coroutines.CancellationException) {
            // Rethrown so that cancellation, which happens when a key changes and the effect
            // restarts, is not shown as a quote error.
            throw error
        } catch (error: Exception) {
            // Falls back to a fixed retry message when the exception has no message.
            quoteError = error.message ?: "تعذر تحديث السعر. أعد المحاولة."
        } finally {
            // Runs on success, on failure and on cancellation. A restarted effect sets the flag
            // back to true right away.
            quoteLoading = false
        }
    }

    // The currency comes from the coupon preview, then the selected option, then the service.
    val displayCurrency = couponPreview?.currency ?: selectedOption?.currency ?: selectedDetails.currency
    // For example, a preview for "SAVE10" with "SAVE10 " entered counts as verified. Entered codes
    // are already uppercased by the field, so case rarely differs anyway.
    val couponVerified = couponPreview?.let {
        // A preview only counts while it matches the code currently entered.
        it.code.equals(couponCode.trim(), ignoreCase = true)
    } == true

    // Keyed on every value the lambda reads, so it is rebuilt when any of them changes and never
    // acts on an outdated code, selection or flag.
    val checkCoupon = remember(
        couponChecking, submitting, couponCode, softwareKeyboardController, couponCheckToken,
        couponPreview, couponMessage, scope, repository, selectedDetails,
        packageId, quantity, providerInputs,
    ) {
        {
            // Ignores the request while a check or a submit is running, or when the code is blank.
            // This also makes the keyboard Done action harmless in those cases.
            if (!couponChecking && !submitting && couponCode.isNotBlank()) {
                softwareKeyboardController?.hide()
                val normalizedCode = couponCode.trim()
                // Each check gets a new token. checkCoupon is handed the live couponCheckToken
                // state rather than a copy, so it can tell whether a newer check or an edit has
                // happened since this one started.
                val token = couponCheckToken + 1
                couponCheckToken = token
                // Sets checking and clears the old preview and message before launching, so the
                // button shows progress at once and canSubmit stays false until the new result
                // arrives.
                couponChecking = true
                couponPreview = null
                couponMessage = null
                // Runs in the composition's scope, so the check is cancelled if this screen leaves
                // composition.
                scope.launch {
                    checkCoupon(
                        repository = repository,
                        service = selectedDetails,
                        packageId = packageId,
                        quantity = quantity,
                        payload = providerInputs,
                        requested = normalizedCode,
                        requestedRevision = token,
                        revision = couponCheckTokenState,
                        coupon = couponPreviewState,
                        couponError = couponMessageState,
                        checking = couponCheckingState,
                    )
                }
            }
        }
    }
    // Checks a coupon that was restored or prefilled from the payload as soon as the screen opens,
    // and again whenever the prepared request changes.
    LaunchedEffect(preparedRequestKey) {
        if (couponCode.isNotBlank()) checkCoupon()
    }

    // The available height decides the layout. Below 420dp, only the coupon box, price and button
    // are shown. Below 580dp, the gaps shrink and the info chips and contact message are hidden.
    // For example, at 500dp the summary card and fields stay but the chips do not.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val compactHeight = maxHeight < 420.dp
        val tightHeight = maxHeight < 580.dp
        val gap = if (tightHeight) 6.dp else 10.dp

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = gap),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            if (!compactHeight) {
                // Used only by the service chip. It falls back to a quantity label in QUANTITY
                // mode and a direct-order label otherwise.
                val finalOptionTitle = selectedOption?.title ?: when (selectedDetails.orderMode) {
                    ServiceOrderMode.QUANTITY -> "الكمية $quantity"
                    else -> "طلب مباشر"
                }
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .20f)),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = S7SHIconLibrary.vector(selectedDetails.iconKey),
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = S7SHOrange,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                selectedDetails.title,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = 16.sp,
                            )
                            // Subtitle: the option title if one is selected; otherwise the section
                            // name with the quantity in QUANTITY mode, or the section name alone,
                            // each with a default when blank.
                            Text(
                                text = selectedOption?.title ?: if (selectedDetails.orderMode == ServiceOrderMode.QUANTITY)
                                    "${selectedDetails.selectedSectionName.ifBlank { "الكمية" }}: $quantity" else
                                        selectedDetails.selectedSectionName.ifBlank { "طلب خدمة" },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = 12.sp,
                            )
                        }
                        // The option's fulfillmentType decides when the option has one; otherwise
                        // the service executionMode does. A manual result shows the first label
                        // and anything else shows the second. The execution chip below repeats
                        // this same test.
                        Text(
                            if (selectedOption?.fulfillmentType?.let { it == "manual" }
                                    ?: (selectedDetails.executionMode == ServiceExecutionMode.MANUAL)
                            ) "سريع" else "تلقائي",
                            color = S7SHOrange,
                            fontSize = 12.sp,
                        )
                    }
                }

                if (!tightHeight) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Three equal-width chips: service, execution and payment. The payment
                        // value is fixed text.
                        listOf(
                            "الخدمة" to finalOptionTitle,
                            "التنفيذ" to if (selectedOption?.fulfillmentType?.let { it == "manual" }
                                    ?: (selectedDetails.executionMode == ServiceExecutionMode.MANUAL)
                            ) "سريع" else "تلقائي",
                            "الدفع" to "المحفظة",
                        ).forEach { (label, value) ->
                            Surface(
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp),
                                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .62f),
                            ) {
                                Column(
                                    modifier = Modifier.padding(8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        label,
                                        fontSize = 10.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Text(
                                        value,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }

                val fields = selectedDetails.inputFields
                if (fields.isNotEmpty()) {
                    // Clamps the saved index to the current fields. For example, a saved 4 with
                    // three fields shows index 2.
                    val currentIndex = requestFieldIndex.coerceIn(0, fields.lastIndex)
                    val field = fields[currentIndex]
                    // A blank or missing input is shown as a dash rather than an empty row.
                    val rawValue = inputValues[field.id].orEmpty().ifBlank { "—" }
                    val verificationFieldId = field.id == "_verification_code"
                    // The verification code is masked and cannot be copied. Other values go
                    // through the field's displayOption.
                    val displayValue = if (verificationFieldId) "••••••" else field.displayOption(rawValue)
                    CopyValueRow(
                        label = field.label,
                        value = displayValue,
                        copyEnabled = !verificationFieldId,
                    )
                    // Pager controls appear only when there is more than one field to step
                    // through.
                    if (fields.size > 1) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            TextButton(
                                onClick = { requestFieldIndex = currentIndex - 1 },
                                enabled = currentIndex > 0,
                            ) { Text("السابق") }
                            Text(
                                "بيانات الطلب ${currentIndex + 1} / ${fields.size}",
                                fontSize = 11.sp,
                            )
                            TextButton(
                                onClick = { requestFieldIndex = currentIndex + 1 },
                                enabled = currentIndex < fields.lastIndex,
                            ) { Text("التالي") }
                        }
                    }
                }

                // The contact message is shown only when contact is REQUIRED and there is enough
                // height.
                if (selectedDetails.contactMode == ServiceContactMode.REQUIRED && !tightHeight) {
                    Text(
                        selectedDetails.contactMessage,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Any edit invalidates the previous check. Bumping the token makes an in-flight
            // check's result ignorable, and the preview, messages and submit error are cleared.
            // The couponCode change also restarts the quote effect, so clearing the box fetches a
            // quote again.
            CompactCouponField(
                value = couponCode,
                onValueChange = { rawCode ->
                    couponCode = rawCode
                    couponCheckToken += 1
                    couponChecking = false
                    couponPreview = null
                    couponMessage = null
                    submitError = null
                },
                checking = couponChecking,
                enabled = !submitting,
                onCheck = checkCoupon,
                result = couponPreview?.let {
                    "تم تطبيق الخصم: ${minorMoney(it.discountMinor, it.precision)} ${it.currency}"
                },
                error = couponMessage,
            )

            Surface(
                shape = RoundedCornerShape(14.dp),
                color = S7SHOrange.copy(alpha = .08f),
                border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .22f)),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The discounted heading is used when the coupon is verified or when the
                    // server quote itself reports a positive discount.
                    Text(
                        if (couponVerified || (personalQuote?.optLong("discount_minor") ?: 0L) > 0L)
                            "الإجمالي بعد الخصم" else "إجمالي الطلب",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${couponPreview?.let { minorMoney(it.finalMinor, it.precision) } ?: personalQuote?.let { minorMoney(it.getLong("total_minor"), it.optInt("currency_precision", 2)) } ?: "—"} $displayCurrency",
                        color = S7SHOrange,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }

            // Quote progress and retry only matter while no coupon is entered, because no quote is
            // requested otherwise.
            if (couponCode.isBlank() && quoteLoading) {
                Text("جارٍ تحديث السعر والخصم…", fontSize = 12.sp)
            }

            if (couponCode.isBlank() && quoteError != null) {
                // Incrementing the token restarts the quote effect with the same key and code.
                TextButton(onClick = { quoteRequestToken += 1 }) { Text("إعادة تحديث السعر") }
            }

            personalQuote?.let { quote ->
                val discountMinor = quote.optLong("discount_minor")
                // Shown only for a positive quote discount. A missing discount_minor reads as 0
                // and is hidden.
                if (discountMinor > 0L) {
                    Text(
                        "خصمك: ${minorMoney(quote.getLong("discount_minor"), quote.optInt("currency_precision", 2))} $displayCurrency",
                        color = S7SHOrange,
                        fontSize = 12.sp,
                    )
                }
            }

            submitError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }

            // Takes the remaining height so the button stays at the bottom.
            Spacer(Modifier.weight(1f))

            // Requires an available service and no running submit, coupon check or quote load.
            // With an empty coupon box a quote must exist; otherwise the coupon must be verified.
            // For example, "SAVE10" typed but not yet checked keeps the button disabled.
            val canSubmit = selectedDetails.isAvailable && !submitting && !couponChecking && !quoteLoading &&
                if (couponCode.isBlank()) personalQuote != null else couponVerified

            // Hides the keyboard and clears the last error. Setting submitting before launching
            // disables the button within the same frame, which prevents a second tap from starting
            // another submit.
            Button(
                onClick = {
                    softwareKeyboardController?.hide()
                    submitError = null
                    submitting = true
                    scope.launch {
                        // The preview and the quote are passed as state holders so that
                        // submitOrder reads their current values when it needs them, not the
                        // values captured at tap time.
                        submitOrder(
                            service = selectedDetails,
                            repository = repository,
                            packageId = packageId,
                            quantity = quantity,
                            payload = providerInputs,
                            onOrderCreated = onOrderCreated,
                            coupon = couponPreviewState,
                            personalQuote = personalQuoteState,
                            submitting = submittingState,
                            submitError = submitErrorState,
                            quoteRevision = quoteRequestTokenState,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
            ) {
                // Labels are chosen in priority order: submitting, then unavailable, then an
                // unverified coupon, then the normal confirm text.
                Text(
                    text = when {
                        submitting -> "جارٍ إرسال الطلب…"
                        !selectedDetails.isAvailable -> "الخدمة غير متاحة"
                        couponCode.isNotBlank() && !couponVerified -> "تحقّق من الكوبون أولًا"
                        else -> "تأكيد وإرسال الطلب"
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Stateless coupon input. The caller owns the value, the checking flag and the result and error
 * texts, and receives edits already normalized.
 */
@Composable
private fun CompactCouponField(
    value: String,
    onValueChange: (String) -> Unit,
    checking: Boolean,
    enabled: Boolean,
    onCheck: () -> Unit,
    result: String?,
    error: String?,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = S7SHOrange.copy(alpha = .065f),
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .24f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.LocalOffer,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = S7SHOrange,
                )
                Spacer(Modifier.width(6.dp))
                Text("هل لديك كوبون؟", modifier = Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("اختياري", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            OutlinedTextField(
                value = value,
                onValueChange = { raw ->
                    onValueChange(raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(64))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                readOnly = false,
                placeholder = { Text("مثال: SAVE10", fontWeight = FontWeight.Bold) },
                trailingIcon = {
                    TextButton(onClick = onCheck, enabled = enabled && value.isNotBlank() && !checking) {
                        if (checking) S7SHLoadingIndicator(Modifier.size(22.dp)) else Text("تحقّق", color = S7SHOrange, fontWeight = FontWeight.Bold)
                    }
                },
                isError = error != null,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onCheck() }),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // An error takes precedence over a result, and a result over the default hint. The
            // text color follows the same order.
            Text(
                text = error ?: result ?: "افحص الكوبون لعرض الخصم قبل تأكيد الطلب.",
                fontSize = 11.sp,
                color = when {
                    error != null -> MaterialTheme.colorScheme.error
                    result != null -> S7SHOrange
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Turns an amount in minor units into a decimal string using precision as the scale. For example,
 * 1250 with precision 2 gives "12.50", and with precision 0 gives "1250". toPlainString keeps
 * exponent notation out of the result.
 */
private fun minorMoney(minor: Long, precision: Int): String {
    return BigDecimal.valueOf(minor, precision).toPlainString()
}
