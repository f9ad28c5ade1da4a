package com.garvevan.services.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.search.GlobalSearchScreen
import com.garvevan.services.feature.wallet.SupportContactsScreen
import com.garvevan.services.ui.components.S7SHPageHeader

// Signed-out users get a login prompt; signed-in users see the support contacts for the order.
@Composable
private fun loginOrContactDestination(isSignedIn: Boolean, account: AccountAccess, navController: NavHostController, animateVisibilityScope: AnimatedContentScope, entry: NavBackStackEntry) {
    if (!isSignedIn) {
        // Keyed on Unit, so the login request fires once when this branch enters composition, not
        // on every recomposition; leaving and re-entering the signed-out branch fires it again.
        LaunchedEffect(Unit) {
            account.requestLogin()
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Back only pops this destination and leaves sign-in state unchanged.
            S7SHPageHeader("تسجيل الدخول", onBack = { navController.popBackStack() })
            // Lets the user retry the login request after the automatic one was dismissed, since
            // the effect above will not run again on its own.
            TextButton(
                onClick = account.requestLogin,
                content = { Text("تسجيل الدخول") },
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader("تواصل معنا", onBack = { navController.popBackStack() })
            // The reference is read from the back-stack entry's typed route, so this destination
            // must be registered as OrderSupportRoute or toRoute cannot decode the arguments.
            SupportContactsScreen(
                onBack = { navController.popBackStack() },
                reference = entry.toRoute<OrderSupportRoute>().reference,
            )
        }
    }
}

@Composable
private fun searchDestination(navController: NavHostController, isSignedIn: Boolean, account: AccountAccess, animateVisibilityScope: AnimatedContentScope, entry: NavBackStackEntry) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        S7SHPageHeader("البحث", onBack = { navController.popBackStack() })
        // Only query submission receives the sign-in state and account; suggestions and categories
        // navigate without them.
        GlobalSearchScreen(
            onOpenQuery = { query ->
                onSearchQuery(isSignedIn, account, navController, query)
            },
            onOpenSuggestion = { query ->
                onSearchSuggestion(navController, query)
            },
            onOpenCategory = { category, service ->
                onSearchCategory(navController, category, service)
            },
        )
    }
}
