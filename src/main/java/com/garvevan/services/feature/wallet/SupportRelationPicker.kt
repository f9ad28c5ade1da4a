/*
 * Shows a button for choosing a support-related record and, when tapped, a dialog that searches
 * and pages through matching records fetched from the "support/relations" endpoint. The button
 * only displays the `selected` object passed in. Picking a row reports it through `onSelected` and
 * closes the dialog. Inside the dialog, the query, page and retry counter are the keys of one
 * effect that fetches results. Typing resets paging to the first page, the show-more button
 * advances the page, and the retry button reruns the current request.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.ui.theme.S7SHOrange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The `type` value is sent to the server as a filter and also changes the dialog's wording. When
 * `type` is "service_problem", the reference line and the account-only note are hidden.
 */
@Composable
fun SupportRelationPicker(type: String, selected: JSONObject?, onSelected: (JSONObject) -> Unit) {
    // Keyed by `type`, so switching to another type recreates this state as closed.
    var open by remember(type) { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Icon(Icons.Outlined.ReceiptLong, null, tint = S7SHOrange)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The fallback text appears only when `selected` is null, because `optString` returns
            // an empty string for a missing key rather than null.
            Text(selected?.optString("title") ?: "اختيار الخدمة أو العملية", fontWeight = FontWeight.Bold)
            Text(selected?.optString("reference") ?: "بحث بالاسم أو رقم الطلب أو العملية", style = MaterialTheme.typography.bodySmall)
        }
        Text("اختيار")
    }

    // All search state below lives only while the dialog is open, so closing and reopening starts
    // again from an empty query on page 1.
    if (open) {
        val context = LocalContext.current
        val client = remember(context) { S7SHApiClient(context) }
        var query by remember(type) { mutableStateOf("") }
        var page by remember(type) { mutableIntStateOf(1) }
        var rows by remember(type) { mutableStateOf(listOf<JSONObject>()) }
        var loading by remember(type) { mutableStateOf(false) }
        var hasMore by remember(type) { mutableStateOf(true) }
        var error by remember(type) { mutableStateOf("") }
        var retry by remember(type) { mutableIntStateOf(0) }

        // A change to any key cancels the running request and starts a new one. Bumping `retry`
        // reruns the same query and page.
        LaunchedEffect(type, query, page, retry) {
            loading = true
            error = ""
            try {
                // Short debounce while the query is being typed
                if (page == 1) delay(250)
                val json = client.get(
                    "support/relations",
                    mapOf("type" to type, "q" to query, "page" to page.toString()),
                    true
                )
                // A missing "data" object throws here, and the generic catch below turns that into
                // the error message.
                val data = json.getJSONObject("data")
                val arr = data.optJSONArray("items")
                val next = buildList {
                    for (i in 0 until (arr?.length() ?: 0)) {
                        // Entries that are not JSON objects are skipped by `continue`, so `next`
                        // may be shorter than the array.
                        add(arr!!.optJSONObject(i) ?: continue)
                    }
                }
                // Page 1 replaces the list and later pages append to it. For example, 10 rows plus
                // a second page of 10 gives 20.
                rows = if (page == 1) next else rows + next
                // `optBoolean` yields false when the key is absent, which stops further paging.
                hasMore = data.optBoolean("has_more")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "تعذر تحميل النتائج. حاول مجددًا."
            } finally {
                loading = false
            }
        }

        Dialog(onDismissRequest = { open = false }) {
            Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .3f))) {
                Column(Modifier.fillMaxWidth().heightIn(max = 580.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(if (type == "service_problem") "البحث عن خدمة" else "البحث في عملياتك", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it.take(190); page = 1; rows = emptyList(); hasMore = false; loading = true },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("بحث") },
                        placeholder = ComposableSingletonsSupportRelationPickerKt.SearchPlaceholder,
                        leadingIcon = ComposableSingletonsSupportRelationPickerKt.SearchIcon,
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                    if (type != "service_problem") {
                        Text("تظهر عمليات حسابك فقط", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = S7SHOrange)
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A tap hands the row to the caller and then closes the dialog.
                        itemsIndexed(rows) { _, item ->
                            Surface(onClick = { onSelected(item); open = false }, shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(item.optString("title"), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                                    if (type != "service_problem") Text(item.optString("reference"), color = S7SHOrange)
                                    // `optString` turns a JSON null into the text "null", which is
                                    // why that value is dropped for the transaction number. Amount
                                    // and currency are trimmed together, so a row with neither
                                    // adds nothing. For example, subtitle "A", status "Paid",
                                    // amount "5" and no currency give "A • Paid • 5".
                                    val meta = listOf(item.optString("subtitle"), item.optString("transaction_number").takeIf { it != "null" }.orEmpty(), item.optString("status_label"), (item.optString("amount") + " " + item.optString("currency")).trim()).filter { it.isNotBlank() }.joinToString(" • ")
                                    if (meta.isNotBlank()) Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        // Incrementing `page` restarts the effect, which fetches the next page and
                        // appends it.
                        if (hasMore && !loading && error.isBlank()) item { TextButton(onClick = { page += 1 }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsSupportRelationPickerKt.ShowMoreButtonContent) }
                    }
                    // This shows only after a load has finished with no rows and no error.
                    if (!loading && rows.isEmpty() && error.isBlank()) Text("لا توجد نتائج مطابقة", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Incrementing `retry` repeats the failed request with the same query and
                    // page.
                    if (error.isNotBlank()) { Text(error, color = MaterialTheme.colorScheme.error); TextButton(onClick = { retry += 1 }, content = ComposableSingletonsSupportRelationPickerKt.RetryButtonContent) }
                    // Closing discards the search state without calling `onSelected`.
                    TextButton(onClick = { open = false }, modifier = Modifier.align(Alignment.End), content = ComposableSingletonsSupportRelationPickerKt.CloseButtonContent)
                }
            }
        }
    }
}
