package com.garvevan.services.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.orders.OrderDetailsScreen
import com.garvevan.services.feature.wallet.SupportContactsScreen
import com.garvevan.services.ui.components.S7SHPageHeader

/**
 * Shows the order details for the route's orderId when logged in, otherwise a login prompt that
 * asks for login on entry.
 */
@Composable
private fun AnimatedContentScope.orderDetailsOrLogin(
    isLoggedIn: Boolean,
    access: AccountAccess,
    isRoot: Boolean,
    state: State<NavBackStackEntry?>,
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    if (!isLoggedIn) {
        // Keyed on Unit, so the login request fires once when this branch first enters
        // composition, not on every recomposition; it fires again only if the branch leaves and
        // re-enters composition.
        LaunchedEffect(Unit) {
            access.requestLogin()
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader(title = "تسجيل الدخول") {
                controller.popBackStack()
            }
            // Fallback for when the automatic request is dismissed: the user can ask for login
            // again without leaving the screen.
            TextButton(
                onClick = access.requestLogin,
                content = { Text("تسجيل الدخول") },
            )
        }
        // Early return keeps the route argument from being read and the order screen from being
        // composed until the user is logged in.
        return
    }
    val orderId = backStackEntry.toRoute<OrderDetailsRoute>().orderId
    OrderDetailsScreen(
        orderId = orderId,
        onBack = {
            performAppBack(isRoot, controller, state)
        },
        onOpenSupport = { reference ->
            controller.navigate(
                OrderSupportRoute(reference),
            ) {
                // Repeated taps on support do not stack duplicate support destinations when one is
                // already on top.
                launchSingleTop = true
            }
        },
    )
}

@Composable
private fun AnimatedContentScope.supportOrLogin(
    isLoggedIn: Boolean,
    access: AccountAccess,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    if (!isLoggedIn) {
        LaunchedEffect(Unit) {
            access.requestLogin()
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader(title = "تسجيل الدخول") {
                // The login prompt here goes back through loginBack, while the logged-in header
                // uses supportCenterBack and the screen's own back uses supportTicketBack.
                loginBack(controller)
            }
            TextButton(
                onClick = access.requestLogin,
                content = { Text("تسجيل الدخول") },
            )
        }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        S7SHPageHeader(title = "مركز الدعم") {
            supportCenterBack(controller)
        }
        // The route's reference is passed on as the preselected reference for the contacts screen.
        val reference = entry.toRoute<SupportTicketRoute>().reference
        SupportContactsScreen(
            onBack = {
                supportTicketBack(controller)
            },
            preselectedReference = reference,
        )
    }
}
