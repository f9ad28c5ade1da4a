/*
 * Suspends until the given drawer finishes animating open.
 */
package com.garvevan.services.feature.main

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
