package com.garvevan.services.feature.identity

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

// Returns the decoded guide image (downsampled to at most 1200 px a side) and
// whether the server reported it as missing (404).
internal suspend fun loadGuideBitmap(url: String): Pair<ImageBitmap?, Boolean> {
    val conn = try {
        URL(url).openConnection() as HttpURLConnection
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return Pair(null, false)
    }
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        // Redirects are not followed, so a 3xx counts as a plain failure rather than a 404.
        conn.instanceFollowRedirects = false
        val code = conn.responseCode
        if (code == 404) {
            return Pair(null, true)
        }
        if (code != HttpURLConnection.HTTP_OK) {
            return Pair(null, false)
        }
        // Reads at most 4 MiB (4 shl 20) of the body into memory.
        val bytes = conn.inputStream.use { readBytesLimited(it, 4 shl 20) }
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode fills outWidth and outHeight without allocating pixels.
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Doubles until both sides fit within 1200 px, e.g. 5000x3000 gives sample 8 (625x375).
        while (opts.outWidth / sample > 1200 || opts.outHeight / sample > 1200) sample *= 2
        val decodeOpts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
        val result = bitmap?.asImageBitmap()
        return Pair(result, false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return Pair(null, false)
    } finally {
        conn.disconnect()
    }
}

// Reads the whole stream in 8 KiB chunks, failing as soon as it would exceed limit bytes, so an
// oversized body is never fully buffered.
internal fun readBytesLimited(input: java.io.InputStream, limit: Int): ByteArray {
    val output = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        require(output.size() + read <= limit) { "الملف أكبر من المسموح" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
