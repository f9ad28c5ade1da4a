/*
 * Renders a wallet report from the JSON object held in WalletReportsViewModel state: four summary
 * totals, then a tab switch between per-purchase cards and per-day cards. The screen collects the
 * state and shows a spinner only while the first load has no data yet. After that it reads the
 * summary, purchases and daily arrays from the JSON on every recomposition. All money fields
 * arrive as minor-unit longs and go through money(). ReportStat is the tile used both for the
 * summary and inside each daily card.
 */
package com.garvevan.services.feature.reports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.ui.components.DamascusTime
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange
import org.json.JSONObject

/**
 * The view model defaults to the one scoped to the current ViewModelStoreOwner, so callers
 * normally pass nothing.
 */
@Composable
fun WalletReportsScreen(
    model: WalletReportsViewModel = viewModel(),
) {
    val state by model.state.collectAsState()
    // The spinner appears only when nothing has been loaded yet. A reload that already has data
    // keeps showing the old report instead of blanking it.
    if (state.loading && state.data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { S7SHLoadingIndicator(color = S7SHOrange) }
        return
    }
    // If loading has ended without data, the screen draws nothing.
    val data = state.data ?: return
    // Index 0 selects the purchases list and 1 selects the daily list; the selection survives
    // recompositions but not leaving composition.
    var tab by remember { mutableIntStateOf(0) }
    // A missing summary becomes an empty object, so the opt calls below fall back to 0 for counts
    // and amounts and to "USD" for the currency.
    val summary = data.optJSONObject("summary") ?: JSONObject()
    val currency = summary.optString("currency", "USD")
    val purchases = data.optJSONArray("purchases")
    val daily = data.optJSONArray("daily")
    // A missing array gives the range 0 until 0, so the !! is never evaluated. getJSONObject
    // throws if an element is not an object.
    val purchaseItems = (0 until (purchases?.length() ?: 0)).map { purchases!!.getJSONObject(it) }
    val dailyItems = (0 until (daily?.length() ?: 0)).map { daily!!.getJSONObject(it) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // weight(1f) on both tiles splits the row width evenly.
                    ReportStat("إجمالي الإيداعات", money(summary.optLong("deposits_minor"), currency), Modifier.weight(1f), MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.primary)
                    ReportStat("عدد الإيداعات", summary.optInt("deposits_count").toString(), Modifier.weight(1f), MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.secondary)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    ReportStat("إجمالي الطلبات", summary.optInt("orders_count").toString(), Modifier.weight(1f), MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.tertiary)
                    ReportStat("إجمالي الاستهلاك", money(summary.optLong("spent_minor"), currency), Modifier.weight(1f), MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.error)
                }
            }
        }
        item {
            TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.surface) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("تقرير مشترياتك") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("تقرير يومي") })
            }
        }
        // Only the selected tab's rows are emitted, so switching tabs replaces the list below the
        // header items.
        if (tab == 0) {
            // LazyColumn keys must be unique, so each purchase reference has to be distinct within
            // the array.
            items(purchaseItems.size, key = { purchaseItems[it].optString("reference") }) { index ->
                PurchaseReportCard(purchaseItems[index])
            }
        } else {
            // The same uniqueness rule applies to the day values of the daily rows.
            items(dailyItems.size, key = { dailyItems[it].optString("day") }) { index ->
                DailyReportCard(dailyItems[index], currency)
            }
        }
    }
}

@Composable
private fun ReportStat(label: String, value: String, modifier: Modifier, container: Color, content: Color) {
    // The fill is the container colour at 62% alpha, and the border is the content colour at 16%.
    Surface(modifier = modifier, shape = RoundedCornerShape(17.dp), color = container.copy(alpha = .62f), border = BorderStroke(1.dp, content.copy(alpha = .16f))) {
        Column(Modifier.padding(12.dp)) {
            Text(label, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, fontSize = 16.sp, color = content, fontWeight = FontWeight.ExtraBold)
        }
    }
}

@Composable
private fun PurchaseReportCard(order: JSONObject) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(19.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha=.12f))) {
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(order.optString("service_name"), Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                // Each purchase uses its own currency, defaulting to USD. Daily rows instead use
                // the summary currency.
                Text(money(order.optLong("amount_minor"), order.optString("currency", "USD")), color = S7SHOrange, fontWeight = FontWeight.ExtraBold)
            }
            Text(order.optString("reference"), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(order.optString("status_label"), fontSize = 11.sp)
                Text(DamascusTime.display(order.optString("created_at")), fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun DailyReportCard(row: JSONObject, currency: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(19.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha=.45f)) {
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(row.optString("day"), Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                // The daily total is shown in the summary currency passed in from the screen.
                Text(money(row.optLong("spent_minor"), currency), color = S7SHOrange, fontWeight = FontWeight.ExtraBold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ReportStat("الطلبات", row.optInt("orders_count").toString(), Modifier.weight(1f), MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.primary)
                ReportStat("المنفذة", row.optInt("completed_count").toString(), Modifier.weight(1f), MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.secondary)
                // The three tiles share the row equally, as in the summary rows.
                ReportStat("الملغاة/المرفوضة", row.optInt("cancelled_count").toString(), Modifier.weight(1f), MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.error)
            }
        }
    }
}

// Amounts are in minor units; shown with two decimals.
private fun money(value: Long, currency: String): String {
    // valueOf with scale 2 divides by 100 exactly, so 12345 gives "123.45" and -5 gives "-0.05".
    // toPlainString keeps exponent notation out of the result.
    val amount = java.math.BigDecimal.valueOf(value, 2).toPlainString()
    // USD is shown with a trailing dollar sign, as in "123.45 $". Any other code is appended as
    // text, as in "123.45 EUR".
    return if (currency == "USD") "$amount $" else "$amount $currency"
}
