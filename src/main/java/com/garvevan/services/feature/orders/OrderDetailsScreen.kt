/*
 * Shows one order loaded by OrderDetailsRemoteViewModel and the support settings from
 * OrderExperienceViewModel, collecting both as state. OrderDetailsScreen chooses between a
 * spinner, an error with retry, and OrderDetailsContent. The content stacks cards for the summary
 * and amounts, submitted fields, paged results, links and instructions, the conversation, and
 * support. Messages and codes typed in the conversation go back through onSend to viewModel.send,
 * keyed by the order reference. OrderSupportSection counts down locally from the server's
 * remaining seconds, then shows contact buttons and a support row.
 */
package com.garvevan.services.feature.orders

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.data.remote.S7SHRemoteOrder
import com.garvevan.services.data.remote.S7SHRemoteOrderContact
import com.garvevan.services.ui.components.CopyValueRow
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.components.S7SHPageHeader
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Order details loaded by reference (orderId is the order reference): status, amounts, submitted
 * fields, results, instructions, follow-up, conversation or requested code, and support.
 */
@Composable
fun OrderDetailsScreen(
    orderId: String,
    onBack: () -> Unit,
    onOpenSupport: (String) -> Unit,
    viewModel: OrderDetailsRemoteViewModel = viewModel(),
    experienceViewModel: OrderExperienceViewModel = viewModel(),
) {
    // Each new state from either view model recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    val experienceState by experienceViewModel.uiState.collectAsState()

    // Reloads whenever orderId changes; the header's refresh and the retry button pass force =
    // true.
    LaunchedEffect(orderId) { viewModel.load(orderId) }

    Column(Modifier.fillMaxSize()) {
        S7SHPageHeader(
            title = "تفاصيل الطلب",
            onBack = onBack,
            trailingContent = {
                IconButton(onClick = { viewModel.load(orderId, force = true) }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "تحديث", tint = S7SHOrange)
                }
            },
        )
        // Copied to a local val so Kotlin can smart-cast it to non-null in the else branch.
        val order = state.order
        when {
            // The spinner shows only while there is no order yet; a forced reload of a shown order
            // keeps its content on screen.
            order == null && state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                S7SHLoadingIndicator(color = S7SHOrange)
            }
            // Without an order, any failure lands here; a null error gets the fixed fallback text.
            order == null -> Box(Modifier.fillMaxSize().padding(22.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(state.error ?: "تعذر جلب تفاصيل الطلب.", color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { viewModel.load(orderId, force = true) }) { Text("إعادة المحاولة") }
                }
            }
            else -> OrderDetailsContent(
                order = order,
                state = state,
                experience = when (val experience = experienceState) {
                    is OrderExperienceUiState.Ready -> experience.settings
                    // Fallback builds the experience from SupportSettingsRepository.current.
                    // Loading yields null, which hides the support section further down.
                    OrderExperienceUiState.Fallback -> SupportSettingsRepository.current.toExperience()
                    OrderExperienceUiState.Loading -> null
                },
                onSend = { text, code, onSuccess -> viewModel.send(order.reference, text, code, onSuccess) },
                onOpenSupport = onOpenSupport,
            )
        }
    }
}

/** Fixed support settings used when the order-experience call fails. */
private fun OrderSupportSettings.toExperience(): OrderExperienceUi = OrderExperienceUi(
    supportUnlockMinutes = delayMinutes,
    contacts = contacts.filter { it.isEnabled }.map {
        // Only enabled contacts are kept, and each one's type name is lowercased and passed in two
        // argument positions.
        S7SHRemoteOrderContact(it.type.name.lowercase(), it.label, it.target, it.type.name.lowercase())
    },
)

@Composable
private fun OrderDetailsContent(
    order: S7SHRemoteOrder,
    state: OrderDetailsRemoteUiState,
    experience: OrderExperienceUi?,
    onSend: (String, Boolean, () -> Unit) -> Unit,
    onOpenSupport: (String) -> Unit,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    val accent = remoteStatusColor(order.publicStatus)

    // The padding is applied after verticalScroll, so it scrolls together with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DetailsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(order.service.name, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    // Drops a null package name and a blank category. Both present gives "package
                    // • category", one gives just that value, and none gives a blank string that
                    // is not shown.
                    val subtitle = listOfNotNull(order.packageName, order.service.categoryName.takeIf(String::isNotBlank))
                        .joinToString(" • ")
                    if (subtitle.isNotBlank()) {
                        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                }
                Surface(shape = CircleShape, color = accent.copy(alpha = .11f)) {
                    // Prefers the public status label and falls back to statusLabel when it is
                    // blank.
                    Text(
                        order.publicStatusLabel.ifBlank { order.statusLabel },
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            CopyValueRow(label = "رقم الطلب", value = order.reference)
            // Completion and cancellation dates appear only when non-blank. The discount row needs
            // a positive amount, but the coupon row shows whenever a code exists, even with a zero
            // coupon discount.
            AmountRow("تاريخ الطلب", formatOrderDate(order.createdAt))
            if (!order.completedAt.isNullOrBlank()) AmountRow("تاريخ الإكمال", formatOrderDate(order.completedAt))
            if (!order.cancelledAt.isNullOrBlank()) AmountRow("تاريخ الإلغاء", formatOrderDate(order.cancelledAt))
            AmountRow("الكمية", order.quantity.toString())
            AmountRow("المجموع", formatMinor(order.subtotalMinor, order.currency))
            if (order.discountMinor > 0) AmountRow("الخصم", formatMinor(order.discountMinor, order.currency))
            if (!order.couponCode.isNullOrBlank()) {
                AmountRow("الكوبون ${order.couponCode}", formatMinor(order.couponDiscountMinor, order.currency))
            }
            AmountRow("الإجمالي", formatMinor(order.totalMinor, order.currency), highlight = true)
            // Uses shareText, or builds a line from the service name and reference when it is
            // blank. The chooser gets FLAG_ACTIVITY_NEW_TASK so startActivity works from a
            // non-activity context, and runCatching drops any failure with no message.
            OutlinedButton(
                onClick = {
                    val text = order.shareText.ifBlank { "${order.service.name} — رقم الطلب ${order.reference}" }
                    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    runCatching { context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsOrderDetailsScreenKt.shareOrderButtonContent,
            )
        }

        // Fields whose key starts with "_" are never shown.
        val fields = order.submittedFields.filterKeys { !it.startsWith("_") }
        if (fields.isNotEmpty() || !order.playerName.isNullOrBlank()) {
            DetailsCard(title = "بيانات الطلب") {
                fields.forEach { (label, value) -> CopyValueRow(label = label, value = value.ifBlank { "—" }) }
                if (!order.playerName.isNullOrBlank()) CopyValueRow(label = "اسم اللاعب", value = order.playerName)
            }
        }

        // Execution results come first, then provider results, and one pager walks the combined
        // list.
        val results = order.executionResults + order.providerResults
        if (results.isNotEmpty() || !order.providerMessage.isNullOrBlank()) {
            DetailsCard(title = "نتيجة التنفيذ") {
                if (results.isNotEmpty()) {
                    // Keyed on the reference, so a different order starts again at its first
                    // result.
                    var resultIndex by remember(order.reference) { mutableIntStateOf(0) }
                    // Clamps the index if a reload shrinks the list: a stored index of 3 with 2
                    // results shows index 1. The list is non-empty here, so lastIndex is at least
                    // 0.
                    val index = resultIndex.coerceIn(0, results.lastIndex)
                    SelectionContainer { Text(results[index], fontWeight = FontWeight.SemiBold) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(
                            onClick = { clipboard.setText(AnnotatedString(results[index])) },
                            content = ComposableSingletonsOrderDetailsScreenKt.copyResultButtonContent,
                        )
                        // The pager appears only with two or more results; the weighted Box pushes
                        // it to the far end of the row.
                        if (results.size > 1) {
                            Box(Modifier.weight(1f))
                            TextButton(
                                onClick = { resultIndex = index - 1 },
                                enabled = index > 0,
                                content = ComposableSingletonsOrderDetailsScreenKt.previousResultLabel,
                            )
                            // The display is 1-based, so the second of three results reads "2/3".
                            Text("${index + 1}/${results.size}", fontSize = 11.sp)
                            TextButton(
                                onClick = { resultIndex = index + 1 },
                                enabled = index < results.lastIndex,
                                content = ComposableSingletonsOrderDetailsScreenKt.nextResultLabel,
                            )
                        }
                    }
                }
                if (!order.providerMessage.isNullOrBlank()) {
                    Text(order.providerMessage, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // A failed openUri shows a short toast instead of throwing.
        order.completionLink?.let { link ->
            Button(
                onClick = {
                    runCatching { uriHandler.openUri(link.url) }
                        .onFailure { Toast.makeText(context, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show() }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
            ) { Text(link.label) }
        }

        if (order.afterInstructions.isNotBlank()) {
            DetailsCard(title = "تعليمات بعد الطلب") {
                Text(order.afterInstructions, fontSize = 13.sp)
            }
        }

        OrderFollowupContent(order)

        // Shown only while the order has a code requested.
        if (order.codeRequested) {
            OutlinedButton(
                onClick = { OrderAttentionSignals.show(order.reference) },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, S7SHOrange),
                content = ComposableSingletonsOrderDetailsScreenKt.codeRequestButtonLabel,
            )
        }

        // Past messages stay visible even after the conversation closes; the input and send button
        // below still need it open or a code requested.
        if (order.conversationOpen || order.codeRequested || state.messages.isNotEmpty()) {
            DetailsCard(title = "المحادثة") {
                if (state.messages.isEmpty()) {
                    Text("لا توجد رسائل بعد.", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The first component of each message is ignored; a sender of "customer" marks the
                // user's own messages.
                state.messages.forEach { (_, sender, message) ->
                    val mine = sender == "customer"
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = if (mine) S7SHOrange.copy(alpha = .10f) else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(if (mine) "أنت" else "الإدارة", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = S7SHOrange)
                            SelectionContainer { Text(message, fontSize = 13.sp) }
                        }
                    }
                }
                if (order.conversationOpen || order.codeRequested) {
                    // One draft per order reference. Input is cut to 2000 characters, so a longer
                    // paste is truncated.
                    var draft by remember(order.reference) { mutableStateOf("") }
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it.take(2000) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.sending,
                        label = { Text(if (order.codeRequested) "الكود المطلوب" else "اكتب رسالتك") },
                    )
                    // The draft is cleared only through the onSuccess callback, so a failed send
                    // keeps the typed text.
                    Button(
                        onClick = { onSend(draft, order.codeRequested) { draft = "" } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.sending && draft.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
                    ) {
                        Text(
                            when {
                                // The sending label takes precedence over the code and plain
                                // labels.
                                state.sending -> "جارٍ الإرسال…"
                                order.codeRequested -> "إرسال الكود"
                                else -> "إرسال"
                            }
                        )
                    }
                }
            }
        }

        // Errors also show below loaded content, for example after a failed send.
        if (!state.error.isNullOrBlank()) {
            Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }

        // Hidden while the experience is still loading, or when the settings turn support off.
        if (experience != null && experience.showSupportSection) {
            OrderSupportSection(order, experience, onOpenSupport)
        }
    }
}

/**
 * Support opens once the order's remaining seconds (from the server) reach zero; until then the
 * countdown, or the unlock delay in minutes, is shown.
 */
@Composable
private fun OrderSupportSection(
    order: S7SHRemoteOrder,
    experience: OrderExperienceUi,
    onOpenSupport: (String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // Seeded from the server's seconds. Keying on both values restarts the countdown when a reload
    // brings a new remaining time.
    var remaining by remember(order.reference, order.supportRemainingSeconds) {
        mutableLongStateOf(order.supportRemainingSeconds)
    }
    // Decrements once per second until zero, and is cancelled when its keys change or the section
    // leaves composition. A starting value of 0 or less never loops and unlocks at once.
    LaunchedEffect(order.reference, order.supportRemainingSeconds) {
        while (remaining > 0) {
            delay(1000)
            remaining--
        }
    }
    DetailsCard(title = experience.supportTitle) {
        if (remaining > 0) {
            Text(
                if (experience.showCountdown) {
                    // Prints minutes and seconds, so 125 remaining gives "02:05" and 6000 gives
                    // "100:00". Locale.US keeps the digits ASCII. The other branch shows the fixed
                    // unlock minutes without counting down.
                    String.format(Locale.US, "%s %02d:%02d", experience.beforeUnlockText, remaining / 60, remaining % 60)
                } else {
                    "${experience.beforeUnlockText} ${experience.supportUnlockMinutes} دقيقة"
                },
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Text(experience.afterUnlockText, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Contacts with a blank target are dropped before the maxContactButtons limit applies.
            // Each button's label falls back to the contact type.
            experience.contacts.filter { it.target.isNotBlank() }.take(experience.maxContactButtons).forEach { contact ->
                OutlinedButton(
                    onClick = {
                        runCatching { uriHandler.openUri(contact.target) }
                            .onFailure { Toast.makeText(context, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show() }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(contact.label.ifBlank { contact.type }) }
            }
            // The whole row is clickable and opens support with this order's reference.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onOpenSupport(order.reference) },
                shape = RoundedCornerShape(14.dp),
                color = S7SHOrange.copy(alpha = .08f),
                content = ComposableSingletonsOrderDetailsScreenKt.supportTicketRow,
            )
        }
    }
}

/**
 * The title, when given, is drawn in orange above the content.
 */
@Composable
private fun DetailsCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(21.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = .10f)),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (title != null) Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, color = S7SHOrange)
            content()
        }
    }
}

/**
 * The label sits at the start and the value at the end; highlight makes the value bold orange, as
 * used for the total.
 */
@Composable
private fun AmountRow(label: String, value: String, highlight: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 12.sp)
        Text(
            value,
            fontSize = 12.sp,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal,
            color = if (highlight) S7SHOrange else MaterialTheme.colorScheme.onSurface,
        )
    }
}
