/*
 * Closes the navigation drawer, then passes every argument unchanged to the supplied
 * navigateForward callback, so the caller decides the routing.
 */
package com.garvevan.services.feature.main

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import com.garvevan.services.feature.auth.AccountAccess

internal suspend fun closeDrawerThenNavigate(
    drawerState: DrawerState,
    item: MainDestination,
    isGuestSession: Boolean,
    access: AccountAccess,
    currentRoute: String?,
    mainNavController: NavHostController,
    navigateForward: (Boolean, AccountAccess, String?, NavHostController, MainDestination) -> Unit,
) {
    // Awaiting close first means navigation starts only after the drawer settles; if the coroutine
    // is cancelled during close, navigateForward is not called.
    drawerState.close()
    navigateForward(isGuestSession, access, currentRoute, mainNavController, item)
}
