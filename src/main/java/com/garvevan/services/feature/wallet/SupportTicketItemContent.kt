/*
 * Composes the ticket card for one lazy-list row, looks the ticket up by index and attaches a
 * click action that selects it.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class SupportTicketItemContent(
    private val items: List<JSONObject>,
    private val vm: SupportCenterViewModel,
    private val selectedRef: MutableState<String?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val ticket = items[index]
        // remember, keyed on the model, the state and the ticket, keeps the same callback across
        // recompositions until one of them changes.
        SupportTicketCard(
            ticket = ticket,
            onClick = remember(vm, selectedRef, ticket) { SupportTicketAction(vm, ticket, selectedRef) }
        )
    }
}
