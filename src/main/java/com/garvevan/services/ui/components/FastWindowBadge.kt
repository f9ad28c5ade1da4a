/*
 * Shows a two-line orange badge counting down to a FastWindow opening. The server's gap, opensAt
 * minus serverTime, is reduced by the seconds elapsed locally since receivedAt, read from
 * System.nanoTime in milliseconds once per second.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.garvevan.services.data.remote.FastWindow
import java.util.Locale
import kotlinx.coroutines.delay

@Composable fun FastWindowBadge(window: FastWindow, modifier: Modifier = Modifier) {
    // Keyed on window, so a new window resets the clock and restarts the loop below; receivedAt
    // must be on this same millisecond clock.
    val now = remember(window) { mutableLongStateOf(System.nanoTime() / 1_000_000L) }
    LaunchedEffect(window) { while (true) { now.longValue = System.nanoTime() / 1_000_000L; delay(1000) } }
    val elapsed = ((now.longValue - window.receivedAt).coerceAtLeast(0L) / 1000L)
    // Example: opensAt 10000, serverTime 6400 and 100 seconds elapsed give 3500 seconds; a null
    // opensAt leaves remaining null.
    val remaining = window.opensAt?.let { (it - window.serverTime - elapsed).coerceAtLeast(0L) }
    val closed = window.mode == "closed"
    // Shows hours and minutes only, so 3500 seconds renders 00:58 and the final minute reads 00:00
    // until it reaches zero.
    val value = when {
        closed || remaining == null -> "متوقف"
        remaining == 0L -> "تحقّق"
        else -> "%02d:%02d".format(Locale.US, remaining / 3600, remaining % 3600 / 60)
    }
    val orange = Color(0xFFFF9800)
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier) {
        Text(if (remaining != null && remaining > 0) "يفتح بعد" else "الاستقبال", color = orange, fontSize = 7.sp, lineHeight = 9.sp, maxLines = 1)
        Text(value, color = orange, fontSize = 9.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 11.sp, maxLines = 1)
    }
}
