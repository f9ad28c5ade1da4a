/*
 * Sends one stored capture to the identity request endpoint as a multipart POST on the IO
 * dispatcher and returns the response's "data" object. The video flag picks the URL, part filename
 * and content type, and adds a nonce part. Failed statuses become IllegalStateException, and the
 * connection is disconnected in finally.
 */
package com.garvevan.services.feature.identity

import com.garvevan.services.core.network.S7SHApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

internal suspend fun KycViewModel.uploadMedia(video: Boolean,request: JSONObject,
        field: String,file: File): JSONObject = withContext(Dispatchers.IO) { S7SHApiConfig.assertSafeTransport()
    val boundary = "S7SH${java.util.UUID.randomUUID()}"
    // For id "42" and field "front", the path is identity/requests/42/media/front; for video it is
    // identity/requests/42/video.
    val path = if (video) "identity/requests/${request.getString("id")}/video" else "identity/requests/${request.getString("id")}/media/$field"
    val connection = java.net.URL("${S7SHApiConfig.normalizedBaseUrl()}$path").openConnection() as java.net.HttpURLConnection
    try { connection.apply { instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true; connectTimeout = S7SHApiConfig.CONNECT_TIMEOUT_MS; readTimeout = 120_000; useCaches = false
        val bearer = token.token
        // This throws inside try, so finally still disconnects.
        if (bearer == null) {
            throw IllegalStateException("سجل الدخول مجددًا")
        }
        setRequestProperty("Authorization",
            "Bearer $bearer")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }
        // The captured media is stored encrypted and only decrypted while streaming the request body
        connection.outputStream.use { o -> if (video) o.write("--$boundary\r\nContent-Disposition: form-data; name=\"nonce\"\r\n\r\n$videoNonce\r\n".toByteArray())
        o.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${if (video) "capture.mp4" else "capture.jpg"}\"\r\nContent-Type: ${if (video) "video/mp4" else "image/jpeg"}\r\n\r\n".toByteArray())
        // The whole decrypted file is written in one call, and the closing boundary ends with
        // "--".
        o.write(decrypt(file)); o.write("\r\n--$boundary--\r\n".toByteArray()) }
        val status = connection.responseCode
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
        // A blank or unparseable body gives null instead of throwing.
        val json = runCatching { JSONObject(body ?: "") }.getOrNull()
        // The 429 check comes before the general failure check, and the wait defaults to 60 when
        // Retry-After is absent.
        if (status == 429) throw IllegalStateException("محاولات كثيرة. انتظر ${connection.getHeaderField("Retry-After") ?: "60"} ثانية؛ التسجيل محفوظ لإعادة الرفع.")
        if (status !in 200..299) throw IllegalStateException(json?.optString("message")?.takeIf { it.isNotBlank() } ?: "تعذر رفع الصورة. حاول مجددًا.")
        json?.getJSONObject("data") ?: throw IllegalStateException("استجابة غير صالحة")
    } finally { connection.disconnect() }
}
