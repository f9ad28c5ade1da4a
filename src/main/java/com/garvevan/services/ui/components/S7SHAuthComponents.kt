/*
 * Shared Compose pieces for the sign-in style screens: a scrollable page frame with a top bar,
 * logo, headings and a width-capped card that holds the caller's form, plus small parts used
 * inside it. S7SHAuthPage places the theme toggle and the optional back button itself, so callers
 * pass only state and callbacks. darkMode is only read here, and clicks are reported through
 * onThemeChange, so the caller must flip the flag. The card's inner Column takes the content
 * lambda directly, so forms add their fields, divider titles and error text in ColumnScope.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garvevan.services.ui.theme.S7SHOrange

import kotlin.text.isBlank

/**
 * Common frame of the auth screens: back button (when onBack is given) and theme switch on top,
 * then logo, title, subtitle and the form card holding content.
 */
@Composable
fun S7SHAuthPage(
    darkMode: Boolean,
    title: String,
    subtitle: String,
    onThemeChange: () -> Unit,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets and keyboard padding come before verticalScroll, so the scroll viewport shrinks
        // when the keyboard opens and fields stay reachable by scrolling. The padding after the
        // scroll applies inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The back button is composed only when onBack is non-null. The weighted spacer
                // still pushes the theme button to the end, so the toggle keeps its place either
                // way.
                if (onBack != null) S7SHBackButton(onClick = onBack)
                Spacer(Modifier.weight(1f))
                S7SHThemeButton(darkMode = darkMode, onClick = onThemeChange)
            }
            S7SHLogo(compact = true)
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .58f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            // fillMaxWidth followed by widthIn caps the card at 520dp. On an 800dp-wide screen the
            // card is 520dp and centred by the parent's alignment. On a 360dp phone it fills the
            // 324dp left after the 18dp side padding.
            Card(
                modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // The content lambda becomes this Column's body, so caller items stack centred
                // inside the card's 18dp padding.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = content
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
internal fun S7SHCenterIcon(icon: ImageVector) {
    // A 58dp circle of 12%-alpha orange sits behind the 28dp icon. The icon's null
    // contentDescription marks it as decoration for accessibility services.
    Box(
        modifier = Modifier
            .size(58.dp)
            .background(S7SHOrange.copy(alpha=.12f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, modifier = Modifier.size(28.dp), tint = S7SHOrange)
    }
}

@Composable
internal fun S7SHThemeButton(darkMode: Boolean, onClick: () -> Unit) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.height(42.dp),
        shape = RoundedCornerShape(22.dp),
        contentPadding = PaddingValues(horizontal = 12.dp)
    ) {
        // The icon, its description and the label all show the mode a tap switches to. When
        // darkMode is true they show the light-mode icon and light wording, and the opposite when
        // it is false.
        Icon(
            if (darkMode) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
            contentDescription = if (darkMode) "الوضع الفاتح" else "الوضع المظلم",
            modifier = Modifier.size(19.dp),
            tint = S7SHOrange
        )
        Spacer(Modifier.width(6.dp))
        Text(if (darkMode) "فاتح" else "مظلم", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun S7SHDividerTitle(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two dividers have equal weight, so they split the leftover width evenly and centre
        // the text. The spaces around the text keep the lines off the words.
        HorizontalDivider(modifier = Modifier.weight(1f))
        Text(
            "  $text  ",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.58f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall
        )
        HorizontalDivider(modifier = Modifier.weight(1f))
    }
}

@Composable
internal fun S7SHErrorText(message: String) {
    // A message that is empty or only whitespace composes nothing, spacers included. The form
    // therefore reserves no space until there is an error, and then adds 8dp of spacing around the
    // text.
    if(message.isBlank()) return
    Spacer(Modifier.height(5.dp))
    Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(3.dp))
}
