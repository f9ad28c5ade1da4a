package com.garvevan.services.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.identity.simple.SimpleIdentityScreen
import com.garvevan.services.feature.wallet.ShamCashScreen
import com.garvevan.services.ui.components.S7SHPageHeader

// Two composable route bodies of the navigation graph. Each shows a login page when
// the user is signed out, and a second screen when signed in.

@Composable
private fun authRouteContent(
    loggedIn: Boolean,
    access: AccountAccess,
    controller: NavHostController,
    composableScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    if (!loggedIn) {
        // Keyed on Unit, so the load runs once when this signed-out branch enters composition, not
        // on every recomposition; it runs again only if the branch leaves and re-enters.
        LaunchedEffect(Unit) { loadAccountAccess(access) }
        // Login page: header with back navigation and a login button.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader(title = "تسجيل الدخول", onBack = { controller.popBackStack() })
            // requestLogin is passed as the click handler itself, not wrapped in a lambda, so it
            // must already have the () -> Unit shape.
            TextButton(onClick = access.requestLogin) { loginButtonLabel() }
        }
    } else {
        // Signed in: ShamCash. Home pops the back stack; next opens the
        // checkout_identity route as single top.
        ShamCashScreen(
            onHome = { controller.popBackStack() },
            onNext = { controller.navigate("checkout_identity") { launchSingleTop = true } },
        )
    }
}

/**
 * Unlike the auth route, the signed-in branch offers no forward navigation, only a way back.
 */
@Composable
private fun identityRouteContent(
    loggedIn: Boolean,
    access: AccountAccess,
    controller: NavHostController,
    composableScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Differs from the auth route only in the loader it calls and the button label it shows.
    if (!loggedIn) {
        // Same login page as the auth route.
        LaunchedEffect(Unit) { loadIdentityAccess(access) }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader(title = "تسجيل الدخول", onBack = { controller.popBackStack() })
            TextButton(onClick = access.requestLogin) { identityLoginButtonLabel() }
        }
    } else {
        // Signed in: back gesture pops; a back button sits above the identity screen.
        BackHandler { controller.popBackStack() }
        // The back gesture is caught by BackHandler only while signed in; when signed out, back
        // falls to the header's onBack or to the system default.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Pops the same back stack entry as the back gesture, so both exits leave by the same
            // path.
            TextButton(onClick = { controller.popBackStack() }) { identityFallbackButtonLabel() }
            SimpleIdentityScreen()
        }
    }
}
