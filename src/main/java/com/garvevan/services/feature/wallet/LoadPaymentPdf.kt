/*
 * Reads a chosen file through a content URI, enforces a 2 MiB limit and a PDF header, and passes
 * the Base64 text to onPdf. It uses the same processing and error-state handling as the image
 * loader.
 */
package com.garvevan.services.feature.wallet

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPaymentPdf(
    uri: Uri?,
    context: android.content.Context,
    processing: MutableState<Boolean>,
    selectionError: MutableState<String>,
    onPdf: (String) -> Unit,
    onProcessingChange: (Boolean) -> Unit
) {
    if (uri == null) return
    processing.value = true
    onProcessingChange(true)
    selectionError.value = ""
    try {
        val encoded = withContext(Dispatchers.IO) {
            // A null stream falls through to the elvis operator, and the resulting exception
            // becomes selectionError.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before writing, so oversized files stop early; for example,
                    // 2,090,000 bytes plus an 8,192-byte chunk exceeds 2,097,152.
                    require(output.size() + read <= 2_097_152) { "ملف PDF يجب ألا يتجاوز 2 ميغابايت" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: throw IllegalArgumentException("تعذر فتح الملف")
            // Files shorter than five bytes produce a shorter string and fail this check.
            require(bytes.take(5).toByteArray().toString(Charsets.US_ASCII) == "%PDF-") { "اختر ملف PDF صالحًا" }
            android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        }
        onPdf(encoded)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        selectionError.value = error.message ?: "تعذر تجهيز الملف"
    } finally {
        processing.value = false
        onProcessingChange(false)
    }
}
