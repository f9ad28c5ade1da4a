/*
 * Describes one main navigation entry; bottom bar inclusion defaults to off.
 */
package com.garvevan.services.feature.main

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MainDestination(
    val route: String,
    val title: String,
    val icon: ImageVector,
    val showInBottomBar: Boolean = false,
)
