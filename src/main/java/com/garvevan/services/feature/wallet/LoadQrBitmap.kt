/*
 * Downloads a QR image over HTTP and decodes it into a Compose ImageBitmap, and separately checks
 * whether a guide URL targets the API host. loadQrBitmap fails through check exceptions on a
 * non-200 status, a type other than JPEG or PNG, a body over 3 MiB, or dimensions outside
 * 1..12,000 px. It then decodes with power-of-two downsampling. safePaymentGuide returns false
 * when either URL fails to parse.
 */
package com.garvevan.services.feature.wallet

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import com.garvevan.services.core.network.S7SHApiConfig
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale

internal suspend fun loadQrBitmap(url: String): ImageBitmap? {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // Redirects are not followed, so any 3xx response fails the status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        check(connection.responseCode == HttpURLConnection.HTTP_OK)
        val type = connection.contentType?.substringBefore(';')
        check(type == "image/jpeg" || type == "image/png")
        val bytes = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is checked before each write, so the buffer never holds more than 3
                // MiB.
                check(output.size() + read <= 3 * 1024 * 1024)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        check(bounds.outWidth in 1..12_000 && bounds.outHeight in 1..12_000)
        // Downsample by powers of two until the longer side is at most 1400 px
        var sample = 1
        // For a 3000x2000 image, 3000 gives 1500 at sample 2, still over 1400, and 750 at sample
        // 4, which stops the loop.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1_400) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )?.asImageBitmap()
    } finally {
        // Runs on every exit, including a failed check.
        connection.disconnect()
    }
}

/**
 * A payment guide (QR) image is loaded only over https from the API host, with no userinfo and the
 * default port.
 */
internal fun safePaymentGuide(url: String): Boolean = runCatching {
    val uri = URI(url)
    val apiHost = URI(S7SHApiConfig.normalizedBaseUrl()).host?.lowercase(Locale.ROOT)
    uri.scheme == "https" && uri.host?.lowercase(Locale.ROOT) == apiHost && uri.userInfo == null && (uri.port == -1 || uri.port == 443)
}.getOrDefault(false)
