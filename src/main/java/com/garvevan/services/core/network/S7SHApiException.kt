package com.garvevan.services.core.network

/**
 * An API failure with an optional HTTP status, error code and per-field errors.
 */
class S7SHApiException(
    message: String,
    val statusCode: Int? = null,
    val code: String? = null,
    val fieldErrors: Map<String, List<String>> = emptyMap(),
    cause: Throwable? = null
) : Exception(message, cause)
