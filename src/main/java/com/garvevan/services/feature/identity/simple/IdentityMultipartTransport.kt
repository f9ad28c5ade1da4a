/*
 * Sends one identity request as a single streamed multipart POST and turns the server's JSON reply
 * into the request object or an IdentityUploadException. send first computes the exact body length
 * from the text parts, each file's length and the boundary lines. It then streams the parts in
 * that order and reports progress as whole percents. The connection and the cancelled flag are
 * shared with cancel(), which another thread may call at any time.
 */
package com.garvevan.services.feature.identity.simple

import android.app.Application
import com.garvevan.services.core.network.S7SHApiConfig
import com.garvevan.services.core.network.SafeApiMessage
import com.garvevan.services.core.security.SecureTokenStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Sends the simple identity request (name, photo, video) as one multipart POST to identity/simple.
 * Blocking; call it off the main thread. cancel() drops the connection from another thread.
 */
class IdentityMultipartTransport(private val app: Application) {
    /**
     * Only the connection of the send in progress, so cancel() can disconnect it from another
     * thread; cleared again in the finally block.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Never reset, so after cancel() every later send on this instance throws
     * CancellationException at its first check.
     */
    @Volatile private var cancelled = false

    /**
     * Reports the share of the body written, 0..100; at 100 the server's answer is awaited. Returns the
     * request from the response's data. A non-2xx reply throws IdentityUploadException with its
     * status; a dropped connection throws an IOException.
     */
    fun send(
        name: String,
        photo: File?,
        video: File?,
        key: String,
        challengeToken: String,
        onProgress: (Int) -> Unit,
    ): JSONObject {
        // Runs before the token is read or any connection is opened, so whatever it throws stops
        // the send first.
        S7SHApiConfig.assertSafeTransport()
        // With no stored token the send fails with status 401 before any connection is opened.
        val bearer = SecureTokenStore(app).token ?: throw IdentityUploadException("سجل الدخول مجددًا", 401)
        // The random boundary keeps it from matching bytes inside the photo or video.
        val boundary = "S7SH${UUID.randomUUID()}"
        // A text part has the boundary line, headers, a blank line, then the value followed by
        // CRLF.
        fun text(field: String, value: String) =
            "--$boundary\r\nContent-Disposition: form-data; name=\"$field\"\r\n\r\n$value\r\n".toByteArray()
        // The file's bytes follow this header directly; the CRLF after them is written separately
        // after the file.
        fun fileHead(field: String, filename: String, type: String) =
            "--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$filename\"\r\nContent-Type: $type\r\n\r\n".toByteArray()
        // The key is sent as client_reference, and these three fields always come before any file.
        val head = text("name", name) + text("client_reference", key) + text("challenge_token", challengeToken)
        // A null photo or video is left out entirely; with both null the body holds only the three
        // text fields.
        val files = listOfNotNull(
            photo?.let { fileHead("photo", "photo.jpg", "image/jpeg") to it },
            video?.let { fileHead("video", "video.mp4", "video/mp4") to it },
        )
        val tail = "--$boundary--\r\n".toByteArray()
        // Must equal the bytes written, because fixed-length mode rejects a body of another size;
        // the +2 is each file's trailing CRLF. Example: head 300, photo header 120, photo 500000,
        // tail 44 gives 500466.
        val total = head.size + files.sumOf { (partHead, file) -> partHead.size + file.length() + 2 } + tail.size
        val c = URL("${S7SHApiConfig.normalizedBaseUrl()}identity/simple").openConnection() as HttpURLConnection
        connection = c
        try {
            // Catches a cancel() that came before the connection was stored, when there was
            // nothing yet to disconnect.
            if (cancelled) throw CancellationException()
            // A redirect reply then falls into the non-2xx error path instead of being followed.
            c.instanceFollowRedirects = false
            c.requestMethod = "POST"
            c.doOutput = true
            c.useCaches = false
            c.connectTimeout = S7SHApiConfig.CONNECT_TIMEOUT_MS
            // Allows two minutes for the answer after the whole body is out.
            c.readTimeout = 120_000
            // Streams the body straight out without buffering it in memory.
            c.setFixedLengthStreamingMode(total)
            c.setRequestProperty("Authorization", "Bearer $bearer")
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            var written = 0L
            var reported = -1
            onProgress(0)
            c.outputStream.use { out ->
                fun write(bytes: ByteArray, count: Int = bytes.size) {
                    // Checked before every chunk, so a cancel stops the upload within one 64 KiB
                    // read.
                    if (cancelled) throw CancellationException()
                    out.write(bytes, 0, count)
                    written += count
                    // 100 is reached once the whole body is out; the server's answer is then awaited.
                    val percent = (written * 100 / total).toInt()
                    // onProgress is called only when the whole percent changes. Example: total
                    // 500466 and 5005 bytes written gives 1.
                    if (percent != reported) { reported = percent; onProgress(percent) }
                }
                write(head)
                for ((partHead, file) in files) {
                    write(partHead)
                    // The file is read and written in 64 KiB chunks, each going through write for
                    // progress and cancel checks.
                    file.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            write(buffer, read)
                        }
                    }
                    write("\r\n".toByteArray())
                }
                write(tail)
            }
            val status = c.responseCode
            // errorStream can be null; the body is then null and the JSON parse below gives null.
            val body = (if (status in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            // A body that isn't a JSON object yields null rather than an exception.
            val json = runCatching { JSONObject(body ?: "") }.getOrNull()
            // Checked before the general error path, so a 429 always gets the wait message, using
            // Retry-After or 60.
            if (status == 429) throw IdentityUploadException("محاولات كثيرة. انتظر ${c.getHeaderField("Retry-After") ?: "60"} ثانية ثم أعد الإرسال.", status)
            // A 2xx reply whose success is explicitly false is also an error; a missing success
            // counts as true.
            if (status !in 200..299 || json?.optBoolean("success", true) == false) {
                // Takes the first non-blank message among the errors keys, from each key's array's
                // first item or its plain string. Example: {"photo":["too large"]} gives "too
                // large".
                val fieldError = json?.optJSONObject("errors")?.let { errors ->
                    errors.keys().asSequence().mapNotNull { errors.optJSONArray(it)?.optString(0) ?: errors.optString(it) }.firstOrNull { it.isNotBlank() }
                }
                val message = fieldError ?: json?.optString("message")?.takeIf { it.isNotBlank() } ?: "تعذر إرسال طلب التوثيق. حاول مجددًا."
                throw IdentityUploadException(SafeApiMessage.text(message, status), status)
            }
            // A success needs a data object; anything else is reported as an invalid response.
            return json?.optJSONObject("data") ?: throw IdentityUploadException("استجابة غير صالحة", status)
        } catch (e: java.io.IOException) {
            // A cancel drops the connection mid-write; that is a cancellation, not a network error.
            if (cancelled) throw CancellationException() else throw e
        } finally {
            c.disconnect()
            // Clears the field only if it still holds this call's connection.
            if (connection === c) connection = null
        }
    }

    /**
     * May be called from any thread, and before send or during it.
     */
    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }
}
