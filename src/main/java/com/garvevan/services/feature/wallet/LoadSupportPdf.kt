/*
 * Reads a PDF picked by content URI on the IO dispatcher, checks its size and header, and passes
 * the whole file to onSelected as one Base64 string. onLoading(true) runs first and
 * onLoading(false) runs in finally. The error state is cleared at the start and set to the
 * exception message on failure. Cancellation is rethrown so the coroutine stops instead of showing
 * an error.
 */
package com.garvevan.services.feature.wallet

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSupportPdf(
    onLoading: (Boolean) -> Unit,
    onSelected: (String) -> Unit,
    error: MutableState<String>,
    context: Context,
    uri: Uri
) {
    onLoading(true)
    error.value = ""
    try {
        val data = withContext(Dispatchers.IO) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stop reading as soon as the file would exceed 2 MiB.
                    require(output.size() + read <= 2_097_152) { "حجم PDF يجب ألا يتجاوز 2 ميغابايت" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: throw IllegalArgumentException("تعذر فتح الملف")
            // Only the first five bytes are compared, so an empty or shorter file fails this check
            // too.
            require(String(bytes.take(5).toByteArray(), Charsets.US_ASCII) == "%PDF-") {
                "اختر ملف PDF صالحًا"
            }
            // NO_WRAP keeps the result on one line with no line breaks.
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        onSelected(data)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "تعذر قراءة PDF"
    } finally {
        onLoading(false)
    }
}
