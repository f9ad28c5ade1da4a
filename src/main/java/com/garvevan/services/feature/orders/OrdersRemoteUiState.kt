/*
 * Remote orders screen snapshot, starting as loading with no orders and no error.
 */
package com.garvevan.services.feature.orders

import com.garvevan.services.data.remote.S7SHRemoteOrder

data class OrdersRemoteUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val orders: List<S7SHRemoteOrder> = emptyList(),
    val error: String? = null,
)
