package com.garvevan.services.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.orders.OrderPayloadCodec
import com.garvevan.services.feature.orders.OrderReviewScreen
import com.garvevan.services.feature.service.S7SHServiceScreen
import com.garvevan.services.feature.service.ServiceViewModel
import com.garvevan.services.ui.components.S7SHPageHeader

// Service page destination: the view model is keyed per service id plus the given suffix.
@Composable
private fun serviceRouteContent(
    keySuffix: String,
    backFlag: Boolean,
    backStack: State<NavBackStackEntry?>,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val route = backStackEntry.toRoute<ServiceRoute>()
    // The key makes each service id get its own view model, and the suffix keeps two destinations
    // showing the same service from sharing one. For example, service 12 with suffix "home"
    // becomes "service-12-home".
    val serviceKey = "service-${route.serviceId}-$keySuffix"
    val serviceViewModel: ServiceViewModel = viewModel(key = serviceKey)
    S7SHServiceScreen(
        categoryId = route.categoryId,
        serviceId = route.serviceId,
        onBack = { performAppBack(backFlag, navController, backStack) },
        onPlaced = { payload, inputValues ->
            navController.navigate(
                OrderReviewRoute(
                    categoryId = route.categoryId,
                    serviceId = route.serviceId,
                    selectedOptionId = payload,
                    payloadJson = OrderPayloadCodec.encode(inputValues),
                )
            ) { launchSingleTop = true }
        },
        onOpenNewOffering = {
            navController.navigate("checkout_funding") { launchSingleTop = true }
        },
        viewModel = serviceViewModel,
    )
}

// Order review destination: shows a login page until the user is signed in.
@Composable
private fun accountOrOrderReviewContent(
    isLoggedIn: Boolean,
    account: AccountAccess,
    backFlag: Boolean,
    backStack: State<NavBackStackEntry?>,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    if (!isLoggedIn) {
        // Keyed on Unit, the refresh runs once when the login page enters composition, not on
        // every recomposition. It runs again only if the page leaves composition and comes back.
        LaunchedEffect(Unit) {
            S7SHAccountSession.refreshAccess(account)
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader(
                title = "تسجيل الدخول",
                onBackClick = { navController.popBackStack() },
            )
            TextButton(onClick = account.requestLogin) {
                Text(text = "دخول", style = MaterialTheme.typography.labelLarge)
            }
        }
    } else {
        // The route is decoded only in the signed-in branch, so the login page never reads the
        // order arguments.
        val route = backStackEntry.toRoute<OrderReviewRoute>()
        OrderReviewScreen(
            categoryId = route.categoryId,
            serviceId = route.serviceId,
            selectedOptionId = route.selectedOptionId,
            payloadJson = route.payloadJson,
            onBack = { performAppBack(backFlag, navController, backStack) },
            onDone = { orderId ->
                navController.navigate(OrderDetailsRoute(orderId)) {
                    // Removing the review entry as well means back from the order details skips
                    // the review screen, so it cannot be shown again for an order that is already
                    // done.
                    popUpTo<OrderReviewRoute> { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
}
