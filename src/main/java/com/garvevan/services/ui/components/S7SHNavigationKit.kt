/*
 * Supplies the shared pieces of screen-to-screen navigation: four transition builders and a page
 * header with a back button. The fade pair runs on the shared S7SH_NAV_DURATION_MS timing. The
 * forward and back pairs combine a 220 ms slide with a shorter fade. The back pair mirrors the
 * offsets of the forward pair. S7SHPageHeader places S7SHBackButton, which flips its arrow in
 * right-to-left layouts, next to a one-line title and optional trailing content.
 */
package com.garvevan.services.ui.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/* ===============================
   Transitions
   =============================== */
const val S7SH_NAV_DURATION_MS = 180

/**
 * Pure opacity change from fully transparent, with no movement, over S7SH_NAV_DURATION_MS.
 */
fun s7shFadeEnter(): EnterTransition =
    fadeIn(animationSpec = tween(S7SH_NAV_DURATION_MS, easing = FastOutSlowInEasing), initialAlpha = 0f)

fun s7shFadeExit(): ExitTransition =
    fadeOut(animationSpec = tween(S7SH_NAV_DURATION_MS, easing = FastOutSlowInEasing), targetAlpha = 0f)

/**
 * Starts the screen a fifth of its width left of its place, so at 1000 px wide it begins at -200
 * and slides to 0; its fade ends at 160 ms, before the 220 ms slide stops.
 */
fun s7shForwardEnter(): EnterTransition =
    slideInHorizontally(animationSpec = tween(220, easing = FastOutSlowInEasing), initialOffsetX = { w -> -(w / 5) }) +
        fadeIn(animationSpec = tween(160), initialAlpha = 0f)

/**
 * The outgoing screen drifts only a twelfth of its width right (1000 / 12 = 83 px with integer
 * division) and is invisible after 120 ms, well before the slide ends.
 */
fun s7shForwardExit(): ExitTransition =
    slideOutHorizontally(animationSpec = tween(220, easing = FastOutSlowInEasing), targetOffsetX = { w -> w / 12 }) +
        fadeOut(animationSpec = tween(120), targetAlpha = 0f)

/**
 * Mirrors s7shForwardExit: the returning screen starts 83 px right of its place at 1000 px width
 * and settles at 0.
 */
fun s7shBackEnter(): EnterTransition =
    slideInHorizontally(animationSpec = tween(220, easing = FastOutSlowInEasing), initialOffsetX = { w -> w / 12 }) +
        fadeIn(animationSpec = tween(160), initialAlpha = 0f)

/**
 * Mirrors s7shForwardEnter: the leaving screen moves toward -200 px at 1000 px width, fading out
 * within 120 ms.
 */
fun s7shBackExit(): ExitTransition =
    slideOutHorizontally(animationSpec = tween(220, easing = FastOutSlowInEasing), targetOffsetX = { w -> -(w / 5) }) +
        fadeOut(animationSpec = tween(120), targetAlpha = 0f)

/* ===============================
   Button + Page Header
   =============================== */
@Composable
fun S7SHBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Outlined.ArrowBack,
    contentDescription: String = "العودة"
) {
    // The button keeps a 48 dp touch area while the icon inside is drawn at 24 dp.
    IconButton(onClick = onClick, modifier = modifier.size(48.dp)) {
        val tint = MaterialTheme.colorScheme.onSurface
        // Mirror the arrow horizontally in right-to-left layouts
        val flip = LocalLayoutDirection.current == LayoutDirection.Rtl
        // A horizontal scale of -1 draws the icon mirrored in the same bounds, so layout and touch
        // area stay unchanged.
        val flipMod =
            if (flip) Modifier.graphicsLayer { scaleX = -1f } else Modifier
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp).then(flipMod),
            tint = tint
        )
    }
}

/**
 * Header row with a back arrow, a one-line title and optional trailing content, kept to at most
 * 760 dp wide.
 */
@Composable
fun S7SHPageHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    useStatusBarPadding: Boolean = true,
    trailingContent: (@Composable () -> Unit)? = null
) {
    // Zero tonal and shadow elevation keeps the header flat against the surface color.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // When useStatusBarPadding is false, no status bar inset is added above the row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (useStatusBarPadding) Modifier.statusBarsPadding() else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(6.dp))
            // Caps the row at 760 dp before fillMaxWidth fills up to that cap, so on wide screens
            // the back button and title stay in a bounded block instead of stretching edge to edge.
            Row(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                S7SHBackButton(onClick = onBack)
                Spacer(Modifier.width(4.dp))
                // weight(1f) gives the title all width left after the button and trailing content,
                // so a long title is cut with an ellipsis instead of pushing the trailing content
                // out.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    modifier = Modifier.weight(1f)
                )
                // The 6 dp gap is added only when trailing content exists, so a header without it
                // has no empty space at the end.
                if (trailingContent != null) {
                    Spacer(Modifier.width(6.dp))
                    trailingContent()
                }
            }
        }
    }
}
