/*
 * Draws the app's top bar: circular orange buttons (an optional menu, a notifications bell with an
 * unread badge, and search) on the left, and a framed brand logo pushed to the right, between two
 * one-pixel boundary lines. AppBrandHeader takes its callbacks, unread count and shake flag from
 * an AppHeaderActions value. LocalAppHeaderActions lets a screen pass such a value down the tree.
 * Every button goes through BrandAction, and both boundaries go through HeaderBoundary, which
 * draws a solid line on home and a moving dashed line elsewhere.
 */
package com.garvevan.services.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import com.garvevan.services.R

import com.garvevan.services.ui.theme.S7SHOrange

/**
 * The header's buttons: menu is left out when null; unread is the notifications badge; the bell
 * shakes while shake is set (a new unread notification not yet seen).
 */
data class AppHeaderActions(
    val menu: (() -> Unit)?,
    val unread: Int,
    val notifications: () -> Unit,
    val search: () -> Unit,
    val shake: Boolean = false
)

// The brand mark inside the header's framed slot: the logo and the app's name.
@Composable
fun AppBrandLogo() {
    Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.s7sh_logo), null, Modifier.size(24.dp))
        Spacer(Modifier.width(6.dp))
        Text("شحنك شات", color = S7SHOrange, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * With the null default, a reader with no providing ancestor gets null and must handle that.
 * Because the local is static, changing the provided value recomposes the whole provided subtree,
 * not only the places that read it.
 */
val LocalAppHeaderActions = staticCompositionLocalOf<AppHeaderActions?> { null }

/**
 * statusPadding adds the status-bar inset above the header. home picks the style of both the top
 * and bottom boundary lines.
 */
@Composable
fun AppBrandHeader(
    actions: AppHeaderActions,
    statusPadding: Boolean = true,
    home: Boolean = false
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxWidth().then(if (statusPadding) Modifier.statusBarsPadding() else Modifier)) {
            HeaderBoundary(home)
            // Forcing left-to-right keeps the buttons at the left and the logo at the right even
            // under a right-to-left layout direction. The override covers only this row, not the
            // boundary lines.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null menu drops the button entirely, so the bell and search shift left to
                    // take its place.
                    actions.menu?.let { BrandAction(Icons.Outlined.Menu, "القائمة", it) }
                    Box(contentAlignment = Alignment.TopStart) {
                        // The transition exists only while shake is true. When shake turns off,
                        // the transition leaves composition and the angle snaps back to 0. The
                        // bell swings between -14 and 14 degrees, reversing every 160 ms, so one
                        // full back-and-forth takes 320 ms.
                        val swing = if (actions.shake) rememberInfiniteTransition(label = "bell").animateFloat(-14f, 14f,
                            infiniteRepeatable(tween(160, easing = LinearEasing), RepeatMode.Reverse), label = "bell swing").value else 0f
                        // The spoken description embeds the unread count, so screen readers hear
                        // the same number the badge shows.
                        BrandAction(Icons.Outlined.NotificationsNone, "الإشعارات، ${actions.unread} غير مقروءة", actions.notifications, swing)
                        // The badge appears only when the count is above zero, so zero or negative
                        // values show nothing. It sits at the top-end corner of the 48dp action
                        // slot. Its 2dp surface-coloured border separates it from the button's
                        // ring.
                        if (actions.unread > 0) Surface(Modifier.align(Alignment.TopEnd).size(18.dp), CircleShape, S7SHOrange, border = BorderStroke(2.dp, MaterialTheme.colorScheme.surface)) {
                            // The label is capped so it fits the 18dp circle: 99 shows "99", while
                            // 100 or more shows "99+".
                            Box(contentAlignment = Alignment.Center) { Text(if (actions.unread > 99) "99+" else "${actions.unread}", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    BrandAction(Icons.Outlined.Search, "البحث", actions.search)
                    // The weighted spacer takes all remaining width, which pushes the logo frame
                    // to the right edge.
                    Spacer(Modifier.weight(1f))
                    Surface(
                        modifier = Modifier.width(116.dp).height(36.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = S7SHOrange.copy(alpha = .08f),
                        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .55f))
                    ) { AppBrandLogo() }
                }
            }
            HeaderBoundary(home)
        }
    }
}

@Composable
private fun HeaderBoundary(home: Boolean) {
    if (home) {
        Canvas(modifier = Modifier.fillMaxWidth().height(1.dp)) {
            drawLine(S7SHOrange, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
        }
    } else MovingHeaderLine()
}

@Composable
private fun MovingHeaderLine() {
    val transition = rememberInfiniteTransition(label = "header line")
    // The phase runs from 0 to 18 over 900 ms and then restarts. 18 equals one dash-plus-gap
    // period (12 + 6 dp), so a phase of 18 looks the same as 0 and the jump back is invisible.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 18f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "dash phase"
    )
    Canvas(modifier = Modifier.fillMaxWidth().height(1.dp)) {
        drawLine(
            color = S7SHOrange,
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12.dp.toPx(), 6.dp.toPx()), phase.dp.toPx())
        )
    }
}

@Composable
private fun BrandAction(icon: ImageVector, description: String, click: () -> Unit, rotation: Float = 0f) {
    // The 48dp box spaces the buttons evenly. Only the inner 36dp circle is clickable.
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        Surface(onClick = click, modifier = Modifier.size(36.dp), shape = CircleShape, color = S7SHOrange.copy(alpha = .10f), border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .55f))) {
            // The rotation turns only the icon, so the bell swings inside a still circle. The
            // other buttons use the default of 0 and stay upright.
            Box(contentAlignment = Alignment.Center) { Icon(icon, description, Modifier.size(20.dp).rotate(rotation), tint = S7SHOrange) }
        }
    }
}
