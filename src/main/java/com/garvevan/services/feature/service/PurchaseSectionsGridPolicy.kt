/*
 * Measures the purchase section children into a grid of equal cells, filled row by row from the
 * start edge.
 */
package com.garvevan.services.feature.service

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Lays children out in equal cells, at most four columns, each row as tall as the tallest child.
internal object PurchaseSectionsGridPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val spacing = 6.dp.roundToPx()
        val maxWidth = constraints.maxWidth
        // Each cell needs at least 132dp plus one spacing. Large fonts scale this up but never
        // down, so fontScale 1.5 gives 198dp.
        val minimumCellWidth =
            (132.dp.toPx() * fontScale.coerceAtLeast(1f)).toInt().coerceAtLeast(1) + spacing
        // Adding spacing to maxWidth lets the last column skip its trailing gap. With 600px wide,
        // 6px spacing and a 270px minimum, (606/270) gives 2 columns.
        val columns =
            ((maxWidth + spacing) / minimumCellWidth).coerceIn(1, minOf(4, measurables.size))
        // Continuing the example, (600 - 6) / 2 gives 297px per cell.
        val cellWidth = ((maxWidth - spacing * (columns - 1)) / columns).coerceAtLeast(1)
        val cellHeight = measurables
            .maxOf { child -> child.maxIntrinsicHeight(cellWidth) }
            .coerceAtLeast(48.dp.roundToPx())
        val placeables = measurables.map { child ->
            child.measure(Constraints.fixed(cellWidth, cellHeight))
        }
        // This is ceiling division, so 5 children in 2 columns make 3 rows.
        val rows = (placeables.size + columns - 1) / columns
        val height = (rows * cellHeight + (rows - 1) * spacing)
            .coerceIn(constraints.minHeight, constraints.maxHeight)

        // placeRelative mirrors x positions in right-to-left layouts.
        return layout(maxWidth, height) {
            placeables.forEachIndexed { index, placeable ->
                placeable.placeRelative(
                    x = (index % columns) * (cellWidth + spacing),
                    y = (index / columns) * (cellHeight + spacing),
                )
            }
        }
    }
}
