/*
 * Draws one row of the services grid. Each entry in items is one row. ServicesGridRowContent takes
 * the row at index and lays its services side by side, each card with equal weight. Spacing is 6
 * dp when compact and 8 dp otherwise.
 */
package com.garvevan.services.feature.categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ServicesGridRow(
    private val items: List<List<CategoryService>>,
    private val compact: Boolean,
    private val categoryId: String,
    private val onServiceClick: (String) -> Unit
) {
    @Composable
    fun ServicesGridRowContent(index: Int) {
        // The index must be a valid row position in items.
        val rowItems = items[index]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.Top
        ) {
            rowItems.forEach { service ->
                ServiceGridCard(
                    categoryId = categoryId,
                    service = service,
                    onClick = { onServiceClick(service.id) },
                    compact = compact,
                    modifier = Modifier.weight(1f)
                )
            }
            // Pad short rows so every card keeps a third of the width.
            repeat(3 - rowItems.size) {
                // Example: a last row of 2 services gets one spacer, so each card still takes a
                // third. A row of more than 3 gets no spacers, because repeat runs zero times for
                // a negative count.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
