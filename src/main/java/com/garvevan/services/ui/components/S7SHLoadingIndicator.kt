/*
 * Draws an endlessly spinning indeterminate loading indicator made of four rounded bars arranged
 * as an open square. An infinite transition produces a rotation angle, and the Canvas reads it on
 * each frame to rotate all four bars together about the centre. Bar length, distance from centre
 * and stroke width all scale with the canvas's smaller side, so the shape keeps its proportions at
 * any size.
 */
package com.garvevan.services.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvevan.services.ui.theme.S7SHOrange
import kotlin.ranges.coerceAtMost

@Composable
fun S7SHLoadingIndicator(
    modifier: Modifier = Modifier,
    color: Color = S7SHOrange,
    strokeWidth: Dp = 4.dp
) {
    val transition = rememberInfiniteTransition(label = "s7shLoader")
    // The angle runs linearly from 0 to 360 over 1500ms and restarts; 360 and 0 look the same, so
    // the restart shows no jump.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    // size(56.dp) comes after the caller's modifier, so any size constraints the caller sets
    // earlier still bound the final size.
    Canvas(
        modifier = modifier
            .size(56.dp)
            .semantics {
                // Screen readers get an Arabic description and an indeterminate progress role,
                // since there is no known fraction to report.
                contentDescription = "جارٍ التحميل"
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            }
    ) {
        // Using the smaller side keeps the square figure inside a non-square canvas.
        val dimension = size.minDimension
        val centerX = size.width / 2f
        val centerY = size.height / 2f
        // At a 56px canvas: each bar reaches 10.64px either side of its midpoint, and its midpoint
        // sits 16.24px from the centre.
        val line = dimension * 0.19f
        val offset = dimension * 0.29f
        // The stroke is capped at 9% of the side, so at 56px a 4px stroke stays 4px (limit
        // 5.04px). The cap stops thick strokes closing the corner gaps on small canvases.
        val width = strokeWidth.toPx().coerceAtMost(dimension * 0.09f)

        rotate(degrees = rotation, pivot = Offset(centerX, centerY)) {
            // The bars run top, right, bottom, left. Each bar's half-length (0.19) is less than
            // its distance from the centre (0.29), so the bars never meet at the corners.
            drawLine(
                color = color,
                start = Offset(centerX - line, centerY - offset),
                end = Offset(centerX + line, centerY - offset),
                strokeWidth = width,
                cap = StrokeCap.Round
            )
            drawLine(
                color = color,
                start = Offset(centerX + offset, centerY - line),
                end = Offset(centerX + offset, centerY + line),
                strokeWidth = width,
                cap = StrokeCap.Round
            )
            drawLine(
                color = color,
                start = Offset(centerX - line, centerY + offset),
                end = Offset(centerX + line, centerY + offset),
                strokeWidth = width,
                cap = StrokeCap.Round
            )
            drawLine(
                color = color,
                start = Offset(centerX - offset, centerY - line),
                end = Offset(centerX - offset, centerY + line),
                strokeWidth = width,
                cap = StrokeCap.Round
            )
        }
    }
}
