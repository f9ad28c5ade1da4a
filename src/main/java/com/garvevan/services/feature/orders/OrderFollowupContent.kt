/*
 * Renders an order's follow-up block from the admin: selectable text, an http or https link
 * button, and an image fetched from the server with a download button. The image bytes come from a
 * LaunchedEffect that requests base64 data, decodes it off the main thread, checks it is an image
 * and stores the bytes in state. A remembered bitmap is derived from those bytes. A when block
 * then shows the image, a retry button or a progress bar. Download goes through a CreateDocument
 * picker whose callback writes the same bytes on the IO dispatcher.
 */
package com.garvevan.services.feature.orders

import android.net.Uri
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.data.remote.S7SHRemoteOrder
import com.garvevan.services.ui.theme.S7SHOrange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.startsWith

// ─── Follow-up attached content (data from admin) ───────────────────────────
// Shows whatever the admin attached to the order — text and/or a link. The
// image (if any) is shown below with a Download button. Renders nothing when
// the admin attached no views.


@Composable
fun OrderFollowupContent(order: S7SHRemoteOrder) {
    // Render nothing when the admin attached no views.
    val hasViews = order.followupText.isNotBlank() ||
        order.followupUrl.isNotBlank() ||
        order.followupHasImage
    // With no text, no link and no image flag, nothing is composed and no image request is
    // launched.
    if (!hasViews) return

    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Keyed on reference and followupVersion, so a new order or a new follow-up version starts
    // with no bytes and shows the progress bar instead of the previous image.
    val decodedImage = remember(order.reference, order.followupVersion) { mutableStateOf<ByteArray?>(null) }
    val imageError = remember(order.reference, order.followupVersion) { mutableStateOf(false) }
    // This counter is a key of the LaunchedEffect below; bumping it from the retry button re-runs
    // the fetch.
    val imageRetryKey = remember { mutableIntStateOf(0) }
    // Disables the download button while a write is in flight, so a second picker cannot be opened
    // over a running save.
    val downloadBusy = remember { mutableStateOf(false) }

    // Saves the decoded image bytes as an image/jpeg document.
    val downloadLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/jpeg"),
    ) { uri ->
        val bytes = decodedImage.value
        // A null uri means the user cancelled the picker; the callback then returns with no toast.
        if (uri == null || bytes == null) return@rememberLauncherForActivityResult
        scope.launch {
            downloadBusy.value = true
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    // openOutputStream can return null; error() turns that into a failure so
                    // isSuccess reports false.
                    val stream = context.contentResolver.openOutputStream(uri)
                        ?: error("No output")
                    // use closes the stream even when write throws.
                    stream.use { it.write(bytes) }
                }.isSuccess
            }
            // Cleared before the toast on both outcomes, so the button is usable again either way.
            downloadBusy.value = false
            Toast.makeText(
                context,
                if (saved) "تم حفظ الصورة" else "تعذر حفظ الصورة، حاول مجددًا",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // A change to any key cancels the running request and starts a new one.
    LaunchedEffect(order.reference, order.followupVersion, order.followupHasImage, imageRetryKey.value) {
        if (!order.followupHasImage) return@LaunchedEffect
        // Clearing the flag first lets a retry show the progress bar while it loads.
        imageError.value = false
        try {
            val client = S7SHApiClient(context)
            // Encoding keeps characters such as slashes in the reference from splitting the path.
            val encoded = Uri.encode(order.reference)
            val response = client.get("orders/$encoded/followup-image", authenticated = true)
            // Expects a "data" object holding an "image" string; a missing key throws
            // JSONException, handled by the generic catch.
            val base64 = response.getJSONObject("data").getString("image")
            // Malformed base64 throws IllegalArgumentException, which also lands in the generic
            // catch.
            val bytes = withContext(Dispatchers.Default) { Base64.decode(base64, Base64.DEFAULT) }
            // Bytes that are no image count as a failed load, so the retry button shows instead of
            // an endless progress bar.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds only the header is read and no pixels are allocated;
            // outWidth stays at -1 when the bytes cannot be decoded.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            check(bounds.outWidth > 0) { "not an image" }
            decodedImage.value = bytes
        } catch (ex: CancellationException) {
            // Rethrown so that cancellation caused by a key change or leaving composition is not
            // shown as a load error.
            throw ex
        } catch (_: Exception) {
            imageError.value = true
        }
    }

    // The full decode runs only when the byte array changes. A null result from decodeByteArray
    // leaves bitmap null, so the when below falls through to its other branches.
    val bitmap = remember(decodedImage.value) {
        decodedImage.value?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = S7SHOrange.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.25f)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("بيانات إضافية", color = S7SHOrange, style = MaterialTheme.typography.titleSmall)
            // Text (selectable) — nothing shown when the admin left it empty.
            if (order.followupText.isNotBlank()) {
                SelectionContainer { Text(order.followupText) }
            }
            // Only http and https links, in any letter case, get a button. Any failure from
            // openUri shows a toast instead of crashing.
            if (order.followupUrl.startsWith("https://", true) || order.followupUrl.startsWith("http://", true)) {
                TextButton(onClick = {
                    runCatching { uriHandler.openUri(order.followupUrl) }
                        .onFailure { Toast.makeText(context, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show() }
                }, content = ComposableSingletonsOrderFollowupContentKt.openLinkButtonContent)
            }
            when {
                // Branches are checked in order, so a decoded image takes precedence over the
                // error and progress states.
                bitmap != null -> {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "الصورة المرسلة من الإدارة",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 190.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // Suggests a file name built from the order id, for example id 42 gives
                    // S7SH-42.jpg; the bytes are written unchanged.
                    TextButton(
                        onClick = { downloadLauncher.launch("S7SH-${order.id}.jpg") },
                        enabled = !downloadBusy.value,
                    ) {
                        Icon(Icons.Outlined.Download, contentDescription = null, tint = S7SHOrange)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (downloadBusy.value) "جارٍ الحفظ…" else "تنزيل الصورة",
                            color = S7SHOrange,
                        )
                    }
                }
                // Shown only after a failed fetch; a tap increments the retry key and restarts the
                // effect.
                order.followupHasImage && imageError.value -> {
                    TextButton(
                        onClick = { imageRetryKey.intValue++ },
                        content = ComposableSingletonsOrderFollowupContentKt.imageRetryLabel,
                    )
                }
                // Flag set, no bitmap yet and no error, so the fetch is still pending.
                order.followupHasImage -> {
                    LinearProgressIndicator(color = S7SHOrange, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
