/*
 * Renders one orders-list row by index as a RemoteOrderCard whose click reports the order's
 * reference; the item must be an S7SHRemoteOrder or the cast fails.
 */
package com.garvevan.services.feature.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garvevan.services.data.remote.S7SHRemoteOrder

class OrdersScreenItemContent(
    private val items: List<Any?>,
    private val onOrderClick: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val order = items[index] as S7SHRemoteOrder
        // Keyed on callback and order so the same lambda is reused across recompositions while
        // both stay equal.
        val onClick = remember(onOrderClick, order) {
            { onOrderClick(order.reference) }
        }
        RemoteOrderCard(
            order = order,
            onClick = onClick
        )
    }
}
