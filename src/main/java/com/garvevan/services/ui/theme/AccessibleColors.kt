/*
 * Chooses foreground colors that stay legible on the current Material background by switching
 * between a light-theme variant and a dark-theme variant.
 */
package com.garvevan.services.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * A background with relative luminance under 0.5 counts as dark and gets the second argument. This
 * reads the theme, so it must be called from composable code.
 */
@Composable
fun s7shReadableColor(light: Color, dark: Color): Color =
    if (MaterialTheme.colorScheme.background.luminance() < .5f) dark else light

@Composable
fun s7shOrangeContent(): Color = s7shReadableColor(Color.White, Color(0xFF241126))

@Composable
fun s7shSuccessColor(): Color = s7shReadableColor(Color(0xFF15803D), Color(0xFF86EFAC))
