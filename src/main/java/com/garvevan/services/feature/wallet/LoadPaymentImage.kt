/*
 * Reads an image chosen through a content URI, downscales and re-encodes it as JPEG under a size
 * cap, and passes the result as Base64 text to onImage. Both processing flags are set before the
 * work starts and cleared in the finally block. Any error other than cancellation ends up as a
 * message in selectionError.
 */
package com.garvevan.services.feature.wallet

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPaymentImage(
    uri: Uri?,
    context: android.content.Context,
    processing: MutableState<Boolean>,
    selectionError: MutableState<String>,
    onImage: (String) -> Unit,
    onProcessingChange: (Boolean) -> Unit
) {
    if (uri == null) return
    processing.value = true
    onProcessingChange(true)
    selectionError.value = ""
    try {
        val encoded = withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass reads only the header, which fills outWidth and outHeight without
            // allocating pixels.
            resolver.openInputStream(uri).use { stream ->
                android.graphics.BitmapFactory.decodeStream(stream, null, bounds)
            }
            // An undecodable stream leaves the bounds at -1, so it fails here along with absurdly
            // large images.
            require(bounds.outWidth in 1..20_000 && bounds.outHeight in 1..20_000) { "اختر صورة واضحة وصالحة لإشعار الدفع" }
            // Double the sample size until the longer side fits within 1280 px.
            var sampleSize = 1
            val maxDimension = max(bounds.outWidth, bounds.outHeight)
            // For example, a 4000 px side gives 4000 > 1280, then 2000 > 1280, then 1000, so
            // sampleSize is 4.
            while (maxDimension / sampleSize > 1_280) sampleSize *= 2
            val bitmap = resolver.openInputStream(uri).use { stream ->
                android.graphics.BitmapFactory.decodeStream(
                    stream,
                    null,
                    android.graphics.BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                    }
                )
            } ?: throw IllegalArgumentException("تعذر فتح الصورة")
            try {
                val output = java.io.ByteArrayOutputStream()
                // Each lower quality is tried only if the previous result exceeded 512 KiB
                // (524,288 bytes).
                for (quality in listOf(85, 70, 55, 40)) {
                    // Clears the previous attempt so that size() measures only the current
                    // encoding.
                    output.reset()
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, output)
                    if (output.size() <= 524_288) break
                }
                // This is reached with oversized output only when even quality 40 stayed above the
                // cap.
                require(output.size() <= 524_288) { "الصورة كبيرة. اختر صورة أصغر" }
                android.util.Base64.encodeToString(output.toByteArray(), android.util.Base64.NO_WRAP)
            } finally {
                // The bitmap is recycled whether encoding succeeds or throws.
                bitmap.recycle()
            }
        }
        onImage(encoded)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a selection error.
        throw error
    } catch (error: Exception) {
        selectionError.value = error.message ?: "تعذر تجهيز الصورة"
    } finally {
        processing.value = false
        onProcessingChange(false)
    }
}
