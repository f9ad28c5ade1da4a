/*
 * Sends an identity submission at most twice, and after each failed send it checks a receipt, so a
 * send that was recorded despite an error is returned rather than repeated.
 */
package com.garvevan.services.feature.identity.simple

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONObject

suspend fun submitIdentityWithRecovery(
    key: String,
    send: suspend () -> JSONObject,
    receipt: suspend () -> JSONObject?,
    onRetry: () -> Unit,
    retryDelayMs: Long = 1_200
): JSONObject {
    repeat(2) { attempt ->
        try {
            return send()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val reconciled = try {
                receipt()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            // A receipt carrying this key means the failed send was recorded; a failing receipt
            // call counts as null.
            if (reconciled?.optString("client_reference") == key) return reconciled
            // For example, an IOException on attempt 0 triggers onRetry, waits 1200 ms and
            // resends, while status 400 is rethrown at once.
            val retryable = e is IOException || (e as? IdentityUploadException)?.status in setOf(408, 500, 502, 503, 504)
            if (attempt == 1 || !retryable) throw e
        }
        onRetry()
        delay(retryDelayMs)
    }
    error("تعذر إكمال الإرسال")
}
