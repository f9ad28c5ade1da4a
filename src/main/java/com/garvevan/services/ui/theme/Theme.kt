/*
 * Wraps composable content in a Material 3 theme built from one of two private color schemes and
 * S7SHTypography. A boolean that defaults to the system dark-mode setting picks the scheme. Both
 * theme functions also provide the scheme's onBackground color as the default content color, so
 * text and icons without an explicit color match the background.
 */
package com.garvevan.services.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Applies chosen color scheme to the content.
 */
@Composable
fun SyriaServicesTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) S7SHDarkColorScheme else S7SHLightColorScheme,
        typography = S7SHTypography,
        content = {
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onBackground,
            ) {
                // This lambda runs inside MaterialTheme, so MaterialTheme.colorScheme already
                // returns the scheme chosen above. For example, darkTheme = true gives DarkText as
                // the content color.
                content()
            }
        }
    )
}
/**
 * Builds the same theme as SyriaServicesTheme, choosing between the same two schemes and using the
 * same typography and content color, but takes only the dark-mode flag.
 */
@Composable
fun S7SHTheme(
    darkMode: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
){
    MaterialTheme(
        colorScheme = if (darkMode) { S7SHDarkColorScheme } else { S7SHLightColorScheme },
        typography = S7SHTypography,
        content = {
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onBackground,
            ) {
                content()
            }
        }
    )
}
/**
 * Purple is primary and orange is secondary here. Any color role not named keeps the
 * lightColorScheme default.
 */
private val S7SHLightColorScheme = lightColorScheme(
    primary = S7SHPurple,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF1E3F6),
    onPrimaryContainer = Color(0xFF2B0A35),
    secondary = S7SHOrange,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE8CC),
    onSecondaryContainer = Color(0xFF4A2600),
    background = LightBackground,
    onBackground = LightText,
    surface = Color.White,
    onSurface = LightText,
    surfaceVariant = Color(0xFFF3EFF5),
    onSurfaceVariant = Color(0xFF5F5662),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = Color(0xFF827785),
    outlineVariant = Color(0xFFD8CFDA)
)
/**
 * The roles are swapped in dark mode: orange becomes primary, and S7SHPurple is not used. Any
 * color role not named keeps the darkColorScheme default.
 */
private val S7SHDarkColorScheme = darkColorScheme(
    primary = S7SHOrange,
    onPrimary = Color(0xFF241126),
    primaryContainer = Color(0xFF5A2F00),
    onPrimaryContainer = Color(0xFFFFDDB8),
    secondary = Color(0xFFE6B5F5),
    onSecondary = Color(0xFF35103F),
    secondaryContainer = Color(0xFF451056),
    onSecondaryContainer = Color(0xFFF3D6FA),
    background = DarkBackground,
    onBackground = DarkText,
    surface = DarkSurface,
    onSurface = DarkText,
    surfaceVariant = Color(0xFF261C2A),
    onSurfaceVariant = Color(0xFFD8CDD9),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFFA99DAA),
    outlineVariant = Color(0xFF493E4B)
)
