/*
 * Defines a game-controller image as four path-data strings that are parsed and stacked as solid
 * black fills on a 24 by 24 unit canvas; S7SHIconLibrary returns it for the key games.
 */
package com.garvevan.services.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * أيقونة gamepad مرسومة داخل viewport 24×24.
 */
object S7SHGamepadIcon {
    /**
     * Kotlin's default lazy builds the image on first read, synchronized across threads, and
     * returns that same instance on every later read.
     */
    val vector: ImageVector by lazy {
        // The default size in dp equals the viewport, so one path unit maps to one dp unless the
        // caller resizes the icon.
        ImageVector.Builder(
            name = "games",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // Paths are added in list order, so each later path paints over the ones before it.
            listOf(
                "M21.58,16.09l-1.09-7.66C20.21,6.46,18.52,5,16.53,5H7.47C5.48,5,3.79,6.46,3.51,8.43l-1.09,7.66 C2.2,17.63,3.39,19,4.94,19h0c0.68,0,1.32-0.27,1.8-0.75L9,16h6l2.25,2.25c0.48,0.48,1.13,0.75,1.8,0.75h0 C20.61,19,21.8,17.63,21.58,16.09z M19.48,16.81C19.4,16.9,19.27,17,19.06,17c-0.15,0-0.29-0.06-0.39-0.16L15.83,14H8.17 l-2.84,2.84C5.23,16.94,5.09,17,4.94,17c-0.21,0-0.34-0.1-0.42-0.19c-0.08-0.09-0.16-0.23-0.13-0.44l1.09-7.66 C5.63,7.74,6.48,7,7.47,7h9.06c0.99,0,1.84,0.74,1.98,1.72l1.09,7.66C19.63,16.58,19.55,16.72,19.48,16.81z",
                "M9 8H8V10H6V11H8V13H9V11H11V10H9Z",
                "M18 12a1 1 0 1 1 -2 0a1 1 0 1 1 2 0Z",
                "M16 9a1 1 0 1 1 -2 0a1 1 0 1 1 2 0Z"
            ).forEach { pathData ->
                addPath(
                    pathData = PathParser().parsePathString(pathData).toNodes(),
                    fill = SolidColor(Color.Black)
                )
            }
        }.build()
    }
}
