/*
 * Draws a 24 dp badge that marks an account as verified or, when asked, unverified. IdentityBadge
 * picks the colour and an angle state, then hands them to drawVerificationBadge, which strokes
 * four short frame edges rotated by that angle and a fixed check mark over them. A verified badge
 * spins its frame once every six seconds, while an unverified one stays still in the theme's muted
 * colour.
 */
package com.garvevan.services.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

@Composable
fun IdentityBadge(
    verified: Boolean,
    showUnverified: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Nothing is composed or drawn when the account is unverified and the caller has not asked to
    // show that state.
    if (!verified && !showUnverified) return

    val gold = Color(0xFFFF8800)
    val color = if (verified) gold else MaterialTheme.colorScheme.onSurfaceVariant

    // Both branches yield a State<Float>, so the canvas reads rotation.value the same way in
    // either case, and the unverified branch holds 0 degrees.
    val rotation = if (verified) {
        val transition = rememberInfiniteTransition(label = "verificationFrame")
        // Linear easing with Restart gives a steady 60 degrees per second, and the jump from 360
        // back to 0 cannot be seen because both angles point the same way.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 6_000,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Restart
            ),
            label = "frameRotation"
        )
    } else {
        rememberUpdatedState(0f)
    }

    Canvas(
        modifier = modifier
            .size(24.dp)
            .semantics {
                // Screen readers get one of two fixed descriptions, chosen by verified, because
                // the canvas itself carries no text.
                contentDescription = if (verified) {
                    "الحساب موثق"
                } else {
                    "الحساب غير موثق"
                }
            }
    ) {
        drawVerificationBadge(
            angle = rotation.value,
            color = color,
            verified = verified
        )
    }
}

private fun DrawScope.drawVerificationBadge(
    angle: Float,
    color: Color,
    verified: Boolean
) {
    // Every size scales with the shorter side, so on a 24 px canvas the stroke is 1.8 px wide.
    val strokeStyle = Stroke(
        width = size.minDimension * 0.075f,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round
    )

    // The four frame edges spin around the centre; the check mark stays upright.
    rotate(degrees = angle, pivot = center) {
        // On 24 px, inset is 4.56 and endInset is 8.16, so the top edge runs from (8.16, 4.56) to
        // (15.84, 4.56). Each edge stops short of the corners, which leaves gaps between
        // neighbouring edges.
        val inset = size.minDimension * 0.19f
        val endInset = size.minDimension * 0.34f

        // Unverified frames are drawn at 75% opacity, while the check mark keeps the full colour.
        val artifactColor = color.copy(alpha = if (verified) 1f else 0.75f)

        drawLine(
            color = artifactColor,
            start = Offset(endInset, inset),
            end = Offset(size.minDimension - endInset, inset),
            strokeWidth = strokeStyle.width,
            cap = StrokeCap.Round
        )
        drawLine(
            color = artifactColor,
            start = Offset(size.minDimension - inset, endInset),
            end = Offset(size.minDimension - inset, size.minDimension - endInset),
            strokeWidth = strokeStyle.width,
            cap = StrokeCap.Round
        )
        drawLine(
            color = artifactColor,
            start = Offset(endInset, size.minDimension - inset),
            end = Offset(size.minDimension - endInset, size.minDimension - inset),
            strokeWidth = strokeStyle.width,
            cap = StrokeCap.Round
        )
        drawLine(
            color = artifactColor,
            start = Offset(inset, endInset),
            end = Offset(inset, size.minDimension - endInset),
            strokeWidth = strokeStyle.width,
            cap = StrokeCap.Round
        )
    }

    // The check mark's three points are fractions of the shorter side, so it scales with the
    // frame. It is drawn after the rotate block, so it never turns.
    val check = Path().apply {
        moveTo(size.minDimension * 0.35f, size.minDimension * 0.50f)
        lineTo(size.minDimension * 0.46f, size.minDimension * 0.61f)
        lineTo(size.minDimension * 0.66f, size.minDimension * 0.39f)
    }

    drawPath(
        path = check,
        color = color,
        style = Stroke(
            width = strokeStyle.width,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}
