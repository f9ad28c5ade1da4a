/*
 * Wraps the caller's content in a Column with 2dp spacing and hands it to a custom measure policy.
 * The policy measures that one child at full natural height, derives a shrink factor from the
 * available height, then places it in a graphics layer scaled from its top-left corner.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Scales the drawer content uniformly to fit the available drawer height.
 * If the menu already fits, it stays at scale 1; the content is centered horizontally.
 */
@Composable
fun FitDrawerContent(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Not keyed, because the policy reads only its measure arguments and so is built once.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val child = measurables.single()
            // Unbounded height lets the child report its full natural height while width limits
            // stay.
            val placeable = child.measure(
                constraints.copy(
                    minHeight = 0,
                    maxHeight = Constraints.Infinity,
                )
            )
            // Guards against dividing by a zero child height.
            val scale = if (placeable.height != 0) {
                // With 600px available and 800px content, scale is 0.75; 400px content gives 1.5,
                // clamped to 1.
                min(1f, constraints.maxHeight.toFloat() / placeable.height.toFloat())
            } else 1f
            layout(constraints.maxWidth, constraints.maxHeight) {
                // Scaling does not change the measured size, so x centres the scaled width: 300
                // wide at 0.75 gives (300 - 225) / 2 = 37.
                placeable.placeWithLayer(
                    x = ((constraints.maxWidth - placeable.width * scale) / 2f).toInt(),
                    y = 0,
                    layerBlock = {
                        scaleX = scale
                        scaleY = scale
                        transformOrigin = TransformOrigin(0f, 0f)
                    },
                )
            }
        }
    }

    Layout(
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
                content = { content() },
            )
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
