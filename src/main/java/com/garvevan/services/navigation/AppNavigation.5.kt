package com.garvevan.services.navigation

import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.garvevan.services.feature.auth.ResetPasswordScreen
import com.garvevan.services.feature.auth.ResetSuccessScreen
import com.garvevan.services.feature.auth.VerifyCodeScreen
import com.garvevan.services.feature.home.HomeViewModel
import com.garvevan.services.feature.main.MainAppShell
import com.garvevan.services.feature.notifications.NotificationsViewModel
import kotlinx.coroutines.launch

@Composable
fun S7SHAppNavigation(
    canGoBack: Boolean = false,
    onClose: () -> Unit = {},
    notificationsViewModel: NotificationsViewModel = viewModel(),
    deepLinkViewModel: DeepLinkViewModel = viewModel()
) {
    val controller = rememberNavController()
    val accountModel: AccountViewModel = viewModel()
    val account by accountModel.state.collectAsStateWithLifecycle()
    val accountAccess = rememberAccountAccess(account)
    val sessionVersion by AppSessionState.session.collectAsStateWithLifecycle()
    val isLoggedIn = account is ProfileState.Success
    val homeViewModel: HomeViewModel = viewModel()
    val selectedTab = remember { mutableStateOf(0) }
    val loginCompleted = remember { mutableStateOf(false) }
    // Runs again whenever the account state or the session counter changes. While logged in, the
    // next request is flagged to force an exchange. An Unauthorized account bumps the session,
    // which also restarts this effect.
    LaunchedEffect(account, sessionVersion) {
        AppSessionStore.setForceExchangeOnNextRequest(isLoggedIn)
        if (account is ProfileState.Unauthorized) {
            AppSessionState.bumpSession()
        }
    }
    // The key includes isLoggedIn, so the listener is replaced whenever login state flips and
    // never reports a stale value. onDispose removes the old listener before the new one is added.
    DisposableEffect(controller, notificationsViewModel, isLoggedIn) {
        val onDestinationChangedListener = NavController.OnDestinationChangedListener { _, destination, _ ->
            notificationsViewModel.setLoggedIn(isLoggedIn, destination.resolveRouteName() == NotificationsRoute::class.qualifiedName)
            servicesLogAppScreenContext(
                screenName = destination.resolveRouteName()?.substringAfterLast('.')
            )
        }
        controller.addOnDestinationChangedListener(onDestinationChangedListener)
        // Only a login completed after the first session bump (sessionVersion above 0) moves the
        // user on; the start at SplashRoute is left alone. LoginRoute is popped first so back from
        // MainRoute cannot reach the login screen.
        if (sessionVersion > 0L && isLoggedIn) {
            controller.popBackStack<LoginRoute>(inclusive = true)
            controller.navigate(MainRoute) {
                launchSingleTop = true
                restoreState = true
            }
        }
        onDispose { controller.removeOnDestinationChangedListener(onDestinationChangedListener) }
    }
    DisposableEffect(Unit) {
        // The previous callback is restored on dispose, so only this composition forwards pending
        // deep-link changes to deepLinkViewModel while it is active.
        val prev = PendingDeepLinkStore.onChanged
        PendingDeepLinkStore.onChanged = { deepLinkViewModel.load() }
        onDispose { PendingDeepLinkStore.onChanged = prev }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backEntryState = controller.currentBackStackEntryAsState()
    // Read on every recomposition from the current back stack entry, so the back handlers below
    // see the latest policy.
    val popBackStack = AppBackPolicy.shouldPopBackStack(canGoBack, backEntryState.value)
    SharedTransitionLayout(Modifier.fillMaxSize()) {
        NavHost(
            navController = controller,
            startDestination = SplashRoute,
            enterTransition = { sibkHorizontalEnterTransition },
            exitTransition = { sibkHorizontalExitTransition },
            popEnterTransition = { sibkHorizontalPopEnterTransition },
            popExitTransition = { sibkHorizontalPopExitTransition },
        ) {
            composable<SplashRoute> { backStackEntry ->
                SplashScreen(
                    onComplete = {
                        controller.navigate(LoginRoute) {
                            // Splash is removed so back from login cannot return to it.
                            popUpTo<SplashRoute> { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                )
            }
            composable<LoginRoute> { backStackEntry ->
                exchangeAwareDestination(
                    currentDestination = LoginRoute,
                    canGoBack = canGoBack,
                    onClose = onClose,
                    onLoginSessionChanged = accountModel::bumpSession,
                ) {
                    LoginScreen(
                        onLoginSuccess = {
                            controller.navigate(MainRoute) {
                                // Login is dropped so back from the main shell leaves the app
                                // instead of showing the login screen again.
                                popUpTo<LoginRoute> { inclusive = true }
                                launchSingleTop = true
                            }
                        },
                        onForgotPassword = {
                            controller.navigate(ForgotPasswordRoute)
                        },
                        canGoBack = canGoBack,
                        onClose = onClose,
                    )
                }
            }
            composable<ForgotPasswordRoute> { backStackEntry ->
                ForgotPasswordScreen(
                    canGoBack = canGoBack,
                    onClose = onClose,
                    onBack = { performAppBack(popBackStack, controller, backEntryState) },
                    onCodeSent = { phone: String ->
                        controller.navigate(VerifyCodeRoute(phone, VerifyDestination.RESET_PASSWORD))
                    },
                )
            }
            composable<VerifyCodeRoute> { backStackEntry ->
                val destination = backStackEntry.toRoute<VerifyCodeRoute>().destination
                VerifyCodeScreen(
                    destination = destination,
                    canGoBack = canGoBack,
                    onClose = onClose,
                    onBack = { performAppBack(popBackStack, controller, backEntryState) },
                    onLoginVerified = { finishLogin(homeViewModel, controller, selectedTab, loginCompleted) },
                    onResetVerified = { controller.navigate(ResetPasswordRoute) },
                )
            }
            composable<ResetPasswordRoute> {
                ResetPasswordScreen(
                    canGoBack = canGoBack,
                    onClose = onClose,
                    onBack = { performAppBack(popBackStack, controller, backEntryState) },
                    onPasswordReset = {
                        // Drop the whole reset flow so back does not return to it.
                        controller.navigate(ResetSuccessRoute) {
                            // Removes ForgotPassword, VerifyCode and ResetPassword in one step,
                            // since all of them sit above ForgotPasswordRoute.
                            popUpTo<ForgotPasswordRoute> { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }
            composable<ResetSuccessRoute> {
                ResetSuccessScreen(
                    canGoBack = canGoBack,
                    onClose = onClose,
                    onBackToLogin = {
                        controller.navigate(LoginRoute) {
                            // Only the success screen is popped, so whatever was under the reset
                            // flow stays below the new login screen.
                            popUpTo<ResetSuccessRoute> { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }
            composable<MainRoute> {
                MainAppShell(
                    notificationsViewModel = notificationsViewModel,
                    canGoBack = canGoBack,
                    onClose = onClose,
                    onLogout = {
                        // Guests are asked to sign in instead.
                        if (!isLoggedIn) {
                            accountAccess.requestLogin()
                        } else {
                            // clearSession runs on the composition scope before navigating, so the
                            // session is gone by the time LoginRoute is shown.
                            scope.launch {
                                AppSessionStore.clearSession(context)
                                controller.navigate(LoginRoute) {
                                    // MainRoute is removed so back from login cannot reopen the
                                    // signed-out shell.
                                    popUpTo<MainRoute> { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        }
                    },
                    homeViewModel = homeViewModel,
                    onForgotPassword = { controller.navigate(ForgotPasswordRoute) },
                    onOpenCategory = { categoryId: String ->
                        controller.navigate(CategoryRoute(categoryId)) {
                            // launchSingleTop stops repeated taps from stacking the same category
                            // screen on top of itself; the same holds for the routes below.
                            launchSingleTop = true
                        }
                    },
                    onOpenService = { categoryId: String, serviceId: String ->
                        controller.navigate(ServiceRoute(categoryId, serviceId)) {
                            launchSingleTop = true
                        }
                    },
                    onOpenSupportTicket = { ref: String ->
                        controller.navigate(SupportTicketRoute(ref)) {
                            launchSingleTop = true
                        }
                    },
                    onOpenOrder = { orderId: String ->
                        controller.navigate(OrderDetailsRoute(orderId)) {
                            launchSingleTop = true
                        }
                    },
                )
            }
        }
    }
}
