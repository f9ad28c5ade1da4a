/*
 * Calls the health endpoint through S7SHApiClient and turns the outcome into an
 * S7SHApiHealthResult, throwing only on cancellation.
 */
package com.garvevan.services.core.network

import android.content.Context
import java.util.concurrent.CancellationException

class S7SHApiHealth(
    context: Context,
    private val api: S7SHApiClient = S7SHApiClient(context.applicationContext)
) {

    suspend fun check(): S7SHApiHealthResult {
        return try {
            val response = api.get("health")

            // A response without success or message counts as healthy, with a default Arabic
            // message.
            S7SHApiHealthResult(
                ok = response.optBoolean("success", true),
                message = response.optString("message", "API متصل")
            )
        } catch (cancelled: CancellationException) {
            // Rethrown, so a cancelled caller stops instead of reading an unhealthy result.
            throw cancelled
        } catch (error: Throwable) {
            // Any other failure becomes ok = false, with its message or an Arabic fallback.
            S7SHApiHealthResult(
                ok = false,
                message = error.message ?: "تعذر الاتصال بالـ API"
            )
        }
    }
}
