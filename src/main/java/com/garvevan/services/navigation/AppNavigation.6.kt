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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.categories.S7SHCategoriesScreen
import com.garvevan.services.feature.wallet.ShamCashScreen
import com.garvevan.services.ui.components.S7SHPageHeader

/**
 * With launchSingleTop, navigating to a route already on top reuses that entry instead of stacking
 * a duplicate, for example on a quick double tap.
 */
fun NavHostController.navigateToService(categoryId: String, serviceId: String) {
    navigate(ServiceRoute(categoryId, serviceId)) {
        launchSingleTop = true
    }
}

fun NavHostController.navigateToOrderDetails(orderId: String) {
    navigate(OrderDetailsRoute(orderId)) {
        launchSingleTop = true
    }
}

@Composable
private fun AnimatedContentScope.CategoryRouteScreen(
    canGoBack: Boolean,
    currentEntry: State<NavBackStackEntry?>,
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The typed route is decoded from the back stack entry's arguments, and the service callback
    // below reads its category id.
    val route = backStackEntry.toRoute<CategoryRoute>()
    val categoryId = route.categoryId
    S7SHCategoriesScreen(
        categoryId = categoryId,
        onBack = remember(canGoBack, currentEntry, controller) {
            {
                performAppBack(canGoBack, controller, currentEntry)
            }
        },
        onServiceSelected = remember(controller, route) {
            { selectedServiceId -> controller.navigateToService(route.categoryId, selectedServiceId) }
        },
    )
}

@Composable
private fun AnimatedContentScope.PaymentRouteScreen(
    isLoggedIn: Boolean,
    access: AccountAccess,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // Signed-out users are asked to log in instead of seeing the payment screen.
    if (!isLoggedIn) {
        // Keyed on Unit, so the login prompt is requested once when this branch enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) { access.requestLogin() }
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644", onBack = remember(controller) { { controller.popBackStack() } })
            // The button lets the user reopen the login prompt after dismissing the automatic one.
            TextButton(onClick = access.requestLogin) {
                Text("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644")
            }
        }
        // Returning here keeps the payment screen from composing for signed-out users.
        return
    }

    ShamCashScreen(
        onBack = remember(controller) {
            {
                // Back from payment pops only this entry.
                controller.popBackStack()
            }
        },
        onOpenServices = remember(controller) { { controller.navigate("checkout_identity") { launchSingleTop = true } } },
        initialPlanId = entry.toRoute<PaymentMethodRoute>().id,
    )
}
