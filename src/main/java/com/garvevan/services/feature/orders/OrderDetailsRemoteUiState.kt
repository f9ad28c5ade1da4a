/*
 * Immutable order details state that starts loading, with no order, no messages, no error and
 * nothing being sent.
 */
package com.garvevan.services.feature.orders

import com.garvevan.services.data.remote.S7SHRemoteOrder

data class OrderDetailsRemoteUiState(
    val loading: Boolean = true,
    val order: S7SHRemoteOrder? = null,
    val messages: List<Triple<Long, String, String>> = emptyList(),
    val sending: Boolean = false,
    val error: String? = null,
)
