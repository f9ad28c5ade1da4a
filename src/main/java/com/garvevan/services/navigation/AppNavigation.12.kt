package com.garvevan.services.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.home.HomeViewModel
import com.garvevan.services.feature.main.MainAppShell
import com.garvevan.services.feature.notifications.NotificationsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the main destination: shows the app shell on the requested page and wires
// its navigation callbacks to the root controller.
@Composable
private fun AnimatedContentScope.entryContent(
    homeViewModel: HomeViewModel,
    rootNavController: NavHostController,
    openNotificationsOnStart: Boolean,
    onInitialNotificationsHandled: () -> Unit,
    isSignedIn: Boolean,
    accountAccess: AccountAccess,
    scope: CoroutineScope,
    context: Context,
    notificationsViewModel: NotificationsViewModel,
    entry: NavBackStackEntry,
) {
    // Arguments are decoded from the entry each composition, so page and openDrawer always reflect
    // this entry's route.
    val route = entry.toRoute<MainDestinationRoute>()
    val page = route.page
    // The drawer opens automatically only once per back stack entry.
    val autoOpenDrawer = route.openDrawer && entry.savedStateHandle.get<Boolean>("drawer_consumed") != true
    // The flag lives in the entry's saved state, so it survives recomposition and process
    // recreation; the drawer opens once even though the route argument stays true.
    val onDrawerOpenHandled = remember(entry) {
        { entry.savedStateHandle["drawer_consumed"] = true }
    }
    // Popping the main destination returns to whatever sits below it on the root back stack.
    val onBackToHome: () -> Unit = remember(rootNavController) {
        { rootNavController.popBackStack() }
    }
    // Keys include isSignedIn so the callback is rebuilt after sign-in; a stale lambda would keep
    // requesting login for a signed-in user.
    val onLoginRequired: () -> Unit = remember(isSignedIn, accountAccess, scope, context, rootNavController) {
        {
            if (!isSignedIn) {
                accountAccess.requestLogin()
            } else {
                // navigateAfterLogin is suspending, so it runs in the caller's scope rather than
                // in the click handler.
                scope.launch { navigateAfterLogin(context, rootNavController) }
            }
        }
    }

    MainAppShell(
        viewModel = notificationsViewModel,
        initialPage = page,
        autoOpenDrawer = autoOpenDrawer,
        onDrawerOpenHandled = onDrawerOpenHandled,
        onBackToHome = onBackToHome,
        openNotificationsOnStart = openNotificationsOnStart,
        onInitialNotificationsHandled = onInitialNotificationsHandled,
        onLoginRequired = onLoginRequired,
        homeViewModel = homeViewModel,
        onForgotPassword = {
            rootNavController.navigate(ForgotPasswordRoute)
        },
        onOpenCategory = { categoryId ->
            rootNavController.navigate(CategoryRoute(categoryId)) {
                // Repeated taps while this route is already on top reuse that entry instead of
                // stacking duplicates.
                launchSingleTop = true
            }
        },
        onOpenService = { categoryId, serviceId ->
            rootNavController.navigate(ServiceRoute(categoryId, serviceId)) {
                launchSingleTop = true
            }
        },
        onOpenSupportTicket = { ticketNumber ->
            rootNavController.navigate(SupportTicketRoute(ticketNumber)) {
                launchSingleTop = true
            }
        },
        onOpenOrderDetails = { orderId ->
            rootNavController.navigate(OrderDetailsRoute(orderId)) {
                launchSingleTop = true
            }
        },
    )
}
