/*
 * Holds the API base URL and timeouts; normalizedBaseUrl ensures a trailing slash, and
 * assertSafeTransport throws IllegalArgumentException unless that URL uses https.
 */
package com.garvevan.services.core.network

object S7SHApiConfig {
    /** Single production origin. */
    val BASE_URL = "https://api.service.example/api/v1/"
    const val API_VERSION = "v1"
    const val CONNECT_TIMEOUT_MS = 15_000
    const val READ_TIMEOUT_MS = 25_000

    fun normalizedBaseUrl(): String = if (BASE_URL.endsWith("/")) BASE_URL else "$BASE_URL/"

    fun assertSafeTransport() {
        require(normalizedBaseUrl().lowercase().startsWith("https://")) { "S7SH API requires HTTPS." }
    }
}
