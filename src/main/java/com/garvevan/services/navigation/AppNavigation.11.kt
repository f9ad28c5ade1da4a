package com.garvevan.services.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.auth.GuestNavigationPolicy
import com.garvevan.services.feature.notifications.NotificationsScreen
import com.garvevan.services.feature.notifications.NotificationsViewModel
import com.garvevan.services.ui.components.S7SHPageHeader

/**
 * Navigation helpers for destinations, each pushing a typed route object.
 */
private fun NavHostController.navigateToMainDestination(
    openedFromWelcome: Boolean,
    accountAccess: AccountAccess,
    route: String,
) {
    // Only a caller not opened from the welcome flow is checked against the guest policy; a route
    // that needs login then asks for sign-in and returns without navigating, so nothing is pushed
    // on the back stack.
    if (!openedFromWelcome && GuestNavigationPolicy.requiresLogin(route)) {
        accountAccess.requestLogin()
        return
    }
    navigate(MainDestinationRoute(route))
}

private fun NavHostController.navigateToCategory(category: String) {
    navigate(CategoryRoute(category))
}

private fun NavHostController.navigateToService(category: String, serviceId: String) {
    navigate(ServiceRoute(category, serviceId))
}

private fun NavGraphBuilder.notificationsDestination(
    openedFromWelcome: Boolean,
    accountAccess: AccountAccess,
    navController: NavHostController,
    notificationsViewModel: NotificationsViewModel,
) {
    // Both branches keep the header's back action, so the user can always pop out of this
    // destination.
    composable<NotificationsRoute> {
        // Guests get a sign-in prompt instead of the notifications list.
        if (!openedFromWelcome) {
            // Keyed on Unit, the login request fires once when this destination enters
            // composition, not on every recomposition; the button below lets the user ask again.
            LaunchedEffect(Unit) { accountAccess.requestLogin() }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                S7SHPageHeader(
                    "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644",
                    onBack = { navController.popBackStack() },
                )
                TextButton(onClick = accountAccess.requestLogin) {
                    Text(androidx.compose.ui.res.stringResource(com.garvevan.services.R.string.catalog_sign_in))
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                S7SHPageHeader(
                    "\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a",
                    onBack = { navController.popBackStack() },
                )
                NotificationsScreen(
                    viewModel = notificationsViewModel,
                    onOpenNotification = remember(navController) { { type, targetId ->
                        when (type) {
                            "order" -> targetId?.let { navController.navigate(OrderDetailsRoute(it)) { launchSingleTop = true } }
                            "support", "support_ticket" -> targetId?.let { navController.navigate(SupportTicketRoute(it)) { launchSingleTop = true } }
                            "wallet", "wallet_transaction", "payment", "payment_request" ->
                                navController.navigate(MainDestinationRoute("main_wallet")) { launchSingleTop = true }
                        }
                    } },
                )
            }
        }
    }
}
