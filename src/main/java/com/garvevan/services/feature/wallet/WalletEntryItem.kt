/*
 * Shows one wallet entry as a clickable card in a lazy list. Tapping the card asks the view model
 * for that entry's details by its reference, and WalletEntryDetails draws the card's body.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WalletEntryItem(
    private val items: List<WalletEntry>,
    private val viewModel: WalletViewModel,
    private val state: State<WalletUi>,
    private val currency: String,
) {
    /**
     * Content extends LazyItemScope, so it can only be called inside a lazy list item. Reading
     * state.value during composition makes the card recompose whenever busy changes.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val entry = items[index]
        // Entries can't be opened while the wallet is busy
        Card(
            onClick = { viewModel.details(entry.reference) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.value.busy,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
        ) {
            WalletEntryDetails(
                entry = entry,
                currency = currency,
            )
        }
    }
}
