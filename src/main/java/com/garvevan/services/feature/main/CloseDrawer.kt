/*
 * Suspends until the given Material 3 drawer finishes its close animation.
 */
package com.garvevan.services.feature.main

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
