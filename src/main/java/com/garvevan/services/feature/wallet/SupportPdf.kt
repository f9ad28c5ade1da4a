/*
 * Handles PDF attachments in the support chat. A button fetches base64 PDF data through the
 * caller's onPdf suspend function, and a dialog viewer shows the file one page at a time.
 * SupportPdfMessage holds the loading, data and error state, all keyed on messageId. Non-null data
 * opens SupportPdfViewer, and closing the viewer sets data back to null. The viewer asks
 * renderSupportPdfPage for the current page and gets back a bitmap together with the page count,
 * which bounds the paging buttons.
 */
package com.garvevan.services.feature.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** A PDF attachment in the chat: loads the file on demand and opens it in the page viewer. */
@Composable
fun SupportPdfMessage(messageId: Long, onPdf: suspend (Long) -> String?) {
    val scope = rememberCoroutineScope()
    // Keyed on messageId, so if this composable is reused for another message, its state starts
    // fresh.
    var loading by remember(messageId) { mutableStateOf(false) }
    var data by remember(messageId) { mutableStateOf<String?>(null) }
    var error by remember(messageId) { mutableStateOf("") }
    TextButton(
        onClick = {
            loading = true
            scope.launch {
                // A null result from onPdf is turned into an exception, so it reaches the same
                // error dialog. Cancellation is rethrown, so leaving the screen shows no error.
                // The finally block clears loading on every path.
                try { data = onPdf(messageId) ?: throw IllegalStateException("تعذر فتح ملف PDF") } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "تعذر فتح ملف PDF" } finally { loading = false }
            }
        },
        enabled = !loading,
        content = ComposableSingletonsSupportPdfKt.OpenPdfButtonContent,
    )
    if (loading) S7SHLoadingIndicator(Modifier.heightIn(max = 22.dp), strokeWidth = 2.dp)
    // Closing the viewer clears data, so the next tap fetches the file again.
    data?.let { SupportPdfViewer(it) { data = null } }
    if (error.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { error = "" },
            title = ComposableSingletonsSupportPdfKt.PdfLabel,
            text = { Text(error) },
            confirmButton = { TextButton(onClick = { error = "" }, content = ComposableSingletonsSupportPdfKt.OkButtonContent) },
        )
    }
}

/** Shows one rendered page of a base64 PDF at a time with previous/next paging. */
@Composable
fun SupportPdfViewer(data: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // The page index is zero-based and resets to 0 when a different PDF string arrives.
    val page = remember(data) { mutableIntStateOf(0) }
    var rendered by remember(data) { mutableStateOf<Pair<Bitmap, Int>?>(null) }
    var error by remember(data) { mutableStateOf("") }
    // The effect restarts on every page change. The previous bitmap stays on screen until the new
    // render replaces it.
    LaunchedEffect(data, page.intValue) {
        // The error text is reset only when data changes, not when the page changes.
        try { rendered = renderSupportPdfPage(context, data, page) } catch (e: CancellationException) { throw e } catch (e: Exception) { error = "تعذر عرض ملف PDF" }
    }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 520.dp), contentAlignment = Alignment.Center) {
                    val current = rendered
                    when {
                        error.isNotBlank() -> Text(error, color = MaterialTheme.colorScheme.error)
                        current == null -> S7SHLoadingIndicator()
                        else -> Image(current.first.asImageBitmap(), contentDescription = "صفحة PDF", modifier = Modifier.fillMaxWidth())
                    }
                }
                // Until the first render returns, total is 1, which keeps Next disabled. With a
                // 3-page file, indices 0 to 2 show as 1 / 3 through 3 / 3, and Next is disabled at
                // index 2.
                val total = rendered?.second ?: 1
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { page.intValue -= 1 }, enabled = page.intValue > 0, content = ComposableSingletonsSupportPdfKt.PreviousButtonContent)
                    Text("${page.intValue + 1} / $total")
                    TextButton(onClick = { page.intValue += 1 }, enabled = page.intValue < total - 1, content = ComposableSingletonsSupportPdfKt.NextButtonContent)
                }
                TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End), content = ComposableSingletonsSupportPdfKt.CloseButtonContent)
            }
        }
    }
}
