/*
 * Shows the user's remote orders, reading the state that OrdersRemoteViewModel exposes as Compose
 * state. There are three branches: a centred spinner while the first load is running, an empty
 * screen with a refresh button, or a LazyColumn holding a summary card, an optional error banner
 * and one card per order. Status strings are lowercased and matched against fixed sets to pick the
 * summary counts, the card icons and the accent colours. Money and timestamps pass through
 * formatMinor and formatOrderDate. Tapping a card hands the order's reference, not its id, to
 * onOrderClick.
 */
package com.garvevan.services.feature.orders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.data.remote.S7SHRemoteOrder
import com.garvevan.services.ui.components.CopyValueRow
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shReadableColor
import com.garvevan.services.ui.theme.s7shSuccessColor
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The default viewModel() argument resolves the view model from the current owner, so callers
 * usually pass only the click callback.
 */
@Composable
fun OrdersScreen(
    onOrderClick: (String) -> Unit,
    viewModel: OrdersRemoteViewModel = viewModel()
) {
    // Each new state emitted by the view model triggers recomposition, and every branch below
    // re-reads this single snapshot.
    val state by viewModel.state.collectAsState()

    // The spinner shows only when nothing is cached yet. A refresh that starts while orders are
    // already on screen keeps the list visible instead of blanking it.
    if (state.loading && state.orders.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            S7SHLoadingIndicator(color = S7SHOrange)
        }
        // The early return stops the empty-state and list branches from being composed under the
        // spinner.
        return
    }

    // This branch is reached when there are no orders and no load is running, so a failed first
    // load ends here with its error text.
    if (state.orders.isEmpty()) {
        EmptyOrdersRemote(error = state.error, onRefresh = viewModel::manualRefresh)
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { OrdersSummaryRemote(state.orders) }

        // The banner appears only when orders are already listed, for example when a refresh fails
        // but the earlier orders are still in state.
        if (!state.error.isNullOrBlank()) {
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The blank check above does not smart-cast state.error, because state is
                        // a delegated local, so orEmpty is used to supply a non-null String.
                        Text(
                            state.error.orEmpty(),
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                        // This gives the same manual refresh as the empty screen's button, so the
                        // user can retry without losing the visible list.
                        Icon(
                            Icons.Outlined.Refresh,
                            contentDescription = "تحديث",
                            modifier = Modifier.clickable { viewModel.manualRefresh() }
                        )
                    }
                }
            }
        }

        // Keying by id keeps each card's remembered state attached to the same order across
        // refreshes. Two orders with the same id would break the lazy list's key uniqueness.
        items(state.orders, key = { it.id }) { order ->
            RemoteOrderCard(order = order, onClick = { onOrderClick(order.reference) })
        }
    }
}

@Composable
private fun OrdersSummaryRemote(orders: List<S7SHRemoteOrder>) {
    // Matching ignores case. Statuses such as failed fall into neither count, so the three cells
    // need not add up. For ["Completed", "PENDING", "failed"], the cells show 3, 1 and 1.
    val inProgress = orders.count { it.publicStatus.lowercase() in setOf("pending", "processing", "in_progress", "checking") }
    val completed = orders.count { it.publicStatus.lowercase() == "completed" }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = .10f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(13.dp), color = S7SHOrange.copy(alpha = .12f)) {
                    Icon(Icons.Outlined.ReceiptLong, null, Modifier.padding(10.dp).size(22.dp), tint = S7SHOrange)
                }
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    Text("طلباتك", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    Text(
                        "تابع حالة جميع الخدمات من مكان واحد",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            }
            // The equal weights split the row into three same-width cells whatever the digit
            // count.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SummaryCell("الكل", orders.size.toString(), Modifier.weight(1f))
                SummaryCell("قيد التنفيذ", inProgress.toString(), Modifier.weight(1f))
                SummaryCell("مكتملة", completed.toString(), Modifier.weight(1f))
            }
        }
    }
}

/**
 * The count is drawn above its label, and the label is held to one line so long translations do
 * not grow the cell's height.
 */
@Composable
private fun SummaryCell(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .58f)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 9.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value, fontSize = 17.sp, color = S7SHOrange, fontWeight = FontWeight.ExtraBold)
            Text(
                label,
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
    }
}

/**
 * Renders one order as a tappable card whose colours all come from a single status-derived accent.
 */
@Composable
internal fun RemoteOrderCard(order: S7SHRemoteOrder, onClick: () -> Unit) {
    // The remembered source, together with indication = null, makes the card clickable without a
    // ripple, while Role.Button still exposes it to accessibility services as a button.
    val interaction = remember { MutableInteractionSource() }
    // One colour feeds the border, the icon background, the icon tint and the status pill, so all
    // four change together for each status.
    val accent = remoteStatusColor(order.publicStatus)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        shape = RoundedCornerShape(21.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = .16f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(15.dp), color = accent.copy(alpha = .10f)) {
                    // The status groups here match the summary counts: completed gets a check, the
                    // four in-progress statuses get an hourglass, and everything else falls back
                    // to the receipt icon.
                    Icon(
                        imageVector = when (order.publicStatus.lowercase()) {
                            "completed" -> Icons.Outlined.CheckCircle
                            "pending", "processing", "checking", "in_progress" -> Icons.Outlined.HourglassTop
                            else -> Icons.Outlined.ReceiptLong
                        },
                        contentDescription = null,
                        modifier = Modifier.padding(10.dp).size(23.dp),
                        tint = accent
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        order.service.name,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A null packageName and a blank category are both dropped before joining.
                    // With packageName "Basic" and an empty category, the subtitle is just
                    // "Basic". With neither, the string is empty and the Text below is skipped.
                    val subtitle = listOfNotNull(
                        order.packageName,
                        order.service.categoryName.takeIf(String::isNotBlank)
                    ).joinToString(" • ")
                    if (subtitle.isNotBlank()) {
                        Text(
                            subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Surface(shape = CircleShape, color = accent.copy(alpha = .11f)) {
                    // publicStatusLabel wins unless it is blank, in which case the internal
                    // statusLabel is shown instead.
                    Text(
                        order.publicStatusLabel.ifBlank { order.statusLabel },
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                        color = accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1
                    )
                }
            }

            // The reference shown here is the same value passed to onOrderClick.
            CopyValueRow(label = "رقم الطلب", value = order.reference)
            // The comparison is exact and case-sensitive. Only client_api orders get the merchant
            // line, and a null merchantOrderRef shows a placeholder text instead of "null".
            if (order.source == "client_api") {
                Text(
                    "API · طلب المتجر: ${order.merchantOrderRef ?: "غير مسجل"}",
                    fontSize = 11.sp
                )
            }

            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text("الإجمالي", fontSize = 12.sp )
                Text(
                    formatMinor(order.totalMinor, order.currency),
                    fontWeight = FontWeight.Bold,
                    color = S7SHOrange
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(5.dp))
                Text(formatOrderDate(order.createdAt), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.weight(1f))
                Text("عرض التفاصيل", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = S7SHOrange)
            }
        }
    }
}

/**
 * A non-null error takes the place of the friendly hint, so the user sees why the list is empty.
 */
@Composable
private fun EmptyOrdersRemote(error: String?, onRefresh: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(22.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Surface(shape = RoundedCornerShape(22.dp), color = S7SHOrange.copy(alpha = .10f)) {
                Icon(Icons.Outlined.ReceiptLong, null, Modifier.size(56.dp).padding(14.dp), tint = S7SHOrange)
            }
            Text("لا توجد طلبات حتى الآن", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            Text(
                error ?: "عند طلب أي خدمة ستظهر هنا تلقائيًا مع حالتها وتفاصيلها.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            // The whole pill is the tap target, and it calls the same refresh callback as the
            // banner icon.
            Surface(modifier = Modifier.clickable(onClick = onRefresh), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Refresh, null, Modifier.size(16.dp), tint = S7SHOrange)
                    Spacer(Modifier.width(6.dp))
                    Text("تحديث الطلبات", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = S7SHOrange)
                }
            }
        }
    }
}

/**
 * This is composable because it reads MaterialTheme and the theme helpers. Matching ignores case,
 * and any status not listed gets the brand orange. The in-progress pair is handed to
 * s7shReadableColor, which chooses between the two colours.
 */
@Composable
internal fun remoteStatusColor(status: String): Color = when (status.lowercase()) {
    "completed" -> s7shSuccessColor()
    "failed", "rejected", "canceled", "cancelled" -> MaterialTheme.colorScheme.error
    "in_progress", "processing" -> s7shReadableColor(
        Color(0xFF4A73D9),
        Color(0xFFA5B4FC)
    )
    "pending", "checking" -> Color(0xFFE49B18)
    else -> S7SHOrange
}

/**
 * Minor units are divided by 100, which assumes two decimal places, and Locale.US keeps a dot
 * separator whatever the device locale. For example, 12345 with "USD" gives "123.45 USD" and -5
 * gives "-0.05 USD". The currency is appended exactly as given.
 */
internal fun formatMinor(value: Long, currency: String): String =
    String.format(Locale.US, "%.2f %s", value / 100.0, currency)

/**
 * A null or blank value shows a dash. A value with an offset is parsed as ISO-8601, converted to
 * the same instant in the fixed Asia/Damascus zone and printed with 24-hour time.
 */
internal fun formatOrderDate(value: String?): String {
    if (value.isNullOrBlank()) return "—"
    return try {
        val zoned = OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.of("Asia/Damascus"))
        zoned.format(DateTimeFormatter.ofPattern("yyyy/MM/dd • HH:mm", Locale.US))
    } catch (_: Exception) {
        // Text that does not parse, such as a timestamp without an offset, is trimmed to its first
        // 16 characters with the T turned into a space. This keeps minute precision in the raw
        // wall-clock time, with no zone conversion.
        value.take(16).replace('T', ' ')
    }
}
