/*
 * Brand and light/dark palette colors as 0xAARRGGBB literals; every value has alpha FF, so all are
 * fully opaque.
 */
package com.garvevan.services.ui.theme

import androidx.compose.ui.graphics.Color

val S7SHOrange = Color(0xFFFF8A00)
val S7SHOrangeLight = Color(0xFFFFB347)
val S7SHPurple = Color(0xFF571570)
val S7SHPurpleDark = Color(0xFF260830)
val LightBackground = Color(0xFFF8F6FA)
val LightSurface = Color(0xFFFFFFFF)
val LightText = Color(0xFF211923)
val DarkBackground = Color(0xFF0D0810)
val DarkSurface = Color(0xFF1A121E)
val DarkText = Color(0xFFF9F5FA)
