/*
 * Sends JSON requests to the configured API over HttpURLConnection and turns every outcome into
 * either a parsed JSONObject or an S7SHApiException. get, post and delete all go through request,
 * which runs on the IO dispatcher, adds platform, version and device headers and an optional
 * bearer token, and writes any body. Every parsed response is shown to PaymentSignals. A
 * successful response may also pass a communication block to CommunicationSettings on the main
 * thread. Failures become exceptions with field errors: 401 may clear the stored session, and 429
 * adds the Retry-After delay. The token store is shared state, read and changed by the session
 * methods as well as by authenticated requests.
 */
package com.garvevan.services.core.network

import android.content.Context
import com.garvevan.services.BuildConfig
import com.garvevan.services.core.device.S7SHDeviceIdentity
import com.garvevan.services.core.security.SecureTokenStore
import com.garvevan.services.ui.components.CommunicationSettings
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * When sessionTokenOverride is set, authenticated requests use it instead of the stored token, and
 * it also decides whether a 401 clears the store.
 */
class S7SHApiClient(
    context: Context,
    internal val sessionTokenOverride: String? = null,
    private val tokenStore: SecureTokenStore = SecureTokenStore(context.applicationContext),
    private val deviceIdentity: S7SHDeviceIdentity = S7SHDeviceIdentity(context.applicationContext)
) {

    /**
     * pathWithQuery drops null or blank query values, so get("x", mapOf("a" to null)) requests
     * plain "x".
     */
    suspend fun get(
        path: String,
        query: Map<String, String?> = emptyMap(),
        authenticated: Boolean = false
    ): JSONObject = request("GET", pathWithQuery(path, query), body = null, authenticated = authenticated)

    suspend fun post(
        path: String,
        body: JSONObject = JSONObject(),
        authenticated: Boolean = false
    ): JSONObject = request("POST", path, body, authenticated)

    suspend fun delete(
        path: String,
        authenticated: Boolean = false
    ): JSONObject = request("DELETE", path, body = null, authenticated = authenticated)

    /**
     * Only the stored token counts here; sessionTokenOverride is ignored.
     */
    fun hasSession(): Boolean = tokenStore.hasToken()

    /**
     * Resetting PaymentSignals together with the token means later calls see neither a session nor
     * earlier payment state.
     */
    fun clearSession() {
        tokenStore.clear()
        PaymentSignals.reset()
    }

    fun saveSessionToken(token: String) {
        tokenStore.saveToken(token)
    }

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean
    ): JSONObject = withContext(Dispatchers.IO) {
        // This call sits outside the try, so anything it throws reaches the caller without being
        // wrapped as network_error.
        S7SHApiConfig.assertSafeTransport()

        // Leading slashes are trimmed, so "/a" and "a" build the same URL.
        val url = URL(S7SHApiConfig.normalizedBaseUrl() + path.trimStart('/'))
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = method
            connection.connectTimeout = S7SHApiConfig.CONNECT_TIMEOUT_MS
            // The timeout checks use the untrimmed path, and for GET that path includes the query
            // string, so only exact suffix or equality matches get special timeouts.
            connection.readTimeout = if (path.endsWith("/video/chunks/finish")) 120_000 else S7SHApiConfig.READ_TIMEOUT_MS

            if (path == "auth/app-session") {
                // The app-session request uses short timeouts.
                connection.connectTimeout = 4_000
                connection.readTimeout = 4_000
            }
            connection.setRequestProperty("X-Public-References", "1")
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-Platform", "android")
            connection.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            connection.setRequestProperty("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
            connection.setRequestProperty("X-Device-Id", deviceIdentity.getOrCreate())

            if (authenticated) {
                // The override wins over the stored token. With neither, the 401 exception is
                // thrown before anything is sent and passes through the catch unchanged.
                val token = sessionTokenOverride
                    ?: tokenStore.getToken()
                    ?: throw S7SHApiException(
                        message = "انتهت جلسة تسجيل الدخول. سجّل الدخول من جديد.",
                        statusCode = 401,
                        code = "missing_local_token"
                    )
                connection.setRequestProperty("Authorization", "Bearer $token")
            }

            // Only POST reaches this branch with a body, because get and delete pass null.
            if (body != null && method != "GET") {
                connection.doOutput = true
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(body.toString()) }
            }

            val statusCode = connection.responseCode
            // errorStream can be null. readText turns that into an empty string, which yields an
            // empty JSON object.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val payload = readText(stream)
            // A body that is not JSON becomes invalid_json_response, keeping the HTTP status.
            val json = if (payload.isBlank()) JSONObject() else try {
                JSONObject(payload)
            } catch (error: Throwable) {
                throw S7SHApiException(
                    message = "استجابة غير صالحة من الخادم.",
                    statusCode = statusCode,
                    code = "invalid_json_response",
                    cause = error
                )
            }

            PaymentSignals.observe(json)

            // Both conditions must hold: a 200 carrying success false fails, and a 500 carrying
            // success true still fails.
            val success = json.optBoolean("success", statusCode in 200..299)
            if (statusCode in 200..299 && success) {
                // The block is forwarded only when data.communication is an object. request waits
                // for the main-thread hand-off before returning.
                json.optJSONObject("data")?.optJSONObject("communication")?.let { communication ->
                    withContext(Dispatchers.Main) {
                        CommunicationSettings.accept(communication)
                    }
                }
                return@withContext json
            }

            if (statusCode == 401 && authenticated) {
                // A stored token that differs from the override is kept.
                if (sessionTokenOverride == null || tokenStore.getToken() == sessionTokenOverride) {
                    tokenStore.clear()
                }
                // This reset runs on every authenticated 401, even when the token is kept.
                PaymentSignals.reset()
            }

            if (statusCode == 429) {
                val apiError = createApiException(json, statusCode)
                // Only a positive whole number of seconds is used. For example, "30" appends a
                // 30-second notice, while "0" or an HTTP date leaves the base message alone.
                val retryAfterSeconds = connection.getHeaderField("Retry-After")
                    ?.toLongOrNull()
                    ?.takeIf { it > 0L }
                val baseMessage = apiError.message?.takeIf { it.isNotBlank() }
                    ?: "محاولات كثيرة. حاول لاحقًا."
                // This exception replaces the server code with too_many_attempts and carries no
                // field errors.
                throw S7SHApiException(
                    message = retryAfterSeconds?.let { "$baseMessage إعادة المحاولة بعد $it ثانية." } ?: baseMessage,
                    statusCode = statusCode,
                    code = "too_many_attempts"
                )
            }

            throw createApiException(json, statusCode)
        } catch (error: CancellationException) {
            throw error
        } catch (error: S7SHApiException) {
            throw error
        } catch (error: Exception) {
            throw S7SHApiException(
                message = "تعذر الاتصال بخادم نجمة ( تحقق من إتصالك بالإنترنت )",
                code = "network_error",
                cause = error
            )
        } finally {
            // Runs on every path, including the early return of a successful response.
            connection.disconnect()
        }
    }

    /**
     * For example, mapOf("q" to "a b", "p" to "") gives "path?q=a+b", since URLEncoder uses form
     * encoding and blank values are skipped.
     */
    private fun pathWithQuery(path: String, query: Map<String, String?>): String {
        val separator = "?"
        val parameters = query.mapNotNull { (key, value) ->
            val safeValue = value?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            "${encode(key)}=${encode(safeValue)}"
        }.joinToString("&")
        return if (parameters.isBlank()) path else "$path$separator$parameters"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun readText(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private fun createApiException(json: JSONObject, statusCode: Int): S7SHApiException {
        val errors = mutableMapOf<String, List<String>>()
        json.optJSONObject("errors")?.let { errorObject ->
            val keys = errorObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = errorObject.opt(key)
                val messages = when (value) {
                    is JSONArray -> List(value.length()) { index -> value.optString(index) }
                    null -> emptyList()
                    else -> listOf(value.toString())
                }
                // Each field message passes through SafeApiMessage.text with the response status.
                errors[key] = messages.map { message -> SafeApiMessage.text(message, statusCode) }
            }
        }

        // Precedence is the first non-blank field error, then the top-level "message", then a
        // fixed fallback. The chosen text goes through SafeApiMessage.text again below.
        val topMessage = errors.values.asSequence().flatten().firstOrNull { it.isNotBlank() }
            ?: json.optString("message").takeIf { it.isNotBlank() }
            ?: "تعذر تنفيذ الطلب."
        return S7SHApiException(
            message = SafeApiMessage.text(topMessage, statusCode),
            statusCode = statusCode,
            code = json.optString("code").takeIf { it.isNotBlank() },
            fieldErrors = errors
        )
    }
}
