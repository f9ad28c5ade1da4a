package com.garvevan.services.navigation

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.home.HomeViewModel
import com.garvevan.services.feature.notifications.NotificationsViewModel
import com.garvevan.services.feature.splash.S7SHSplashScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Registers the route destinations of the NavHost graph; the splash screen's retry and
// launch handlers follow below.
fun appNavigationGraph(
    homeViewModel: HomeViewModel,
    scope: CoroutineScope,
    context: Context,
    navController: NavHostController,
    retryCount: MutableIntState,
    errorMessage: MutableState<String>,
    isAuthenticated: Boolean,
    onSignOut: () -> Unit,
    emailInput: MutableState<String>,
    codeInput: MutableState<String>,
    isBusy: Boolean,
    uiState: State<AuthUiState>,
    notificationsViewModel: NotificationsViewModel,
    isPremium: Boolean,
    accountAccess: AccountAccess,
    serviceId: String,
    navGraph: NavGraphBuilder
) {
    navGraph.composable<SplashRoute> {
        // Both values are read inside the destination's composable, so changes to retryCount or
        // errorMessage recompose the splash screen.
        val retryValue = readRetryCount(retryCount)
        val errorValue = readErrorMessage(errorMessage)
        S7SHSplashScreen(
            retryValue,
            errorValue,
            { retrySplash(homeViewModel, errorMessage, retryCount) },
            { launchSplashEffect(scope, context, navController, homeViewModel, errorMessage) }
        )
    }
    navGraph.composable<LoginRoute> {
        // Each content function receives this AnimatedContentScope and the NavBackStackEntry so it
        // can read arguments and take part in transitions.
        loginContent(isAuthenticated, onSignOut, navController, emailInput, codeInput, homeViewModel, this, it)
    }
    navGraph.composable<RegisterRoute> {
        registerContent(isAuthenticated, onSignOut, isBusy, uiState, navController, this, it)
    }
    navGraph.composable<ForgotPasswordRoute> {
        forgotPasswordContent(isAuthenticated, onSignOut, isBusy, uiState, navController, this, it)
    }
    navGraph.composable<VerifyCodeRoute> {
        verifyCodeContent(isAuthenticated, onSignOut, isBusy, uiState, navController, codeInput, homeViewModel, emailInput, this, it)
    }
    navGraph.composable<ResetPasswordRoute> {
        resetPasswordContent(isAuthenticated, onSignOut, isBusy, uiState, navController, this, it)
    }
    navGraph.composable<ResetSuccessRoute> {
        resetSuccessContent(isAuthenticated, onSignOut, navController, this, it)
    }
    navGraph.composable<MainRoute> {
        mainContent(notificationsViewModel, isAuthenticated, onSignOut, isPremium, accountAccess, scope, context, navController, homeViewModel, this, it)
    }
    navGraph.composable<CategoryRoute> {
        categoryContent(isBusy, uiState, navController, this, it)
    }
    navGraph.composable<PaymentMethodRoute> {
        paymentMethodContent(isPremium, accountAccess, navController, this, it)
    }
    // These two destinations use string routes while the others are typed; navigating to them
    // requires the exact strings "checkout_funding" and "checkout_identity".
    navGraph.composable("checkout_funding") {
        checkoutFundingContent(isPremium, accountAccess, navController, this, it)
    }
    navGraph.composable("checkout_identity") {
        checkoutIdentityContent(isPremium, accountAccess, navController, this, it)
    }
    navGraph.composable<ServiceRoute> {
        // Every ServiceRoute entry receives the same serviceId passed in here, not a value taken
        // from the back stack entry's arguments.
        serviceContent(serviceId, isBusy, uiState, navController, this, it)
    }
    navGraph.composable<OrderReviewRoute> {
        orderReviewContent(isPremium, accountAccess, isBusy, uiState, navController, this, it)
    }
    navGraph.composable<OrderDetailsRoute> {
        orderDetailsContent(isPremium, accountAccess, isBusy, uiState, navController, this, it)
    }
    navGraph.composable<SupportTicketRoute> {
        supportTicketContent(isPremium, accountAccess, navController, this, it)
    }
    navGraph.composable<OrderSupportRoute> {
        orderSupportContent(isPremium, accountAccess, navController, this, it)
    }
    navGraph.composable<AppSearchRoute> {
        appSearchContent(navController, isPremium, accountAccess, this, it)
    }
    navGraph.composable<AppNotificationsRoute> {
        appNotificationsContent(isPremium, accountAccess, navController, notificationsViewModel, this, it)
    }
    navGraph.composable<MainDestinationRoute> {
        mainDestinationContent(notificationsViewModel, navController, isAuthenticated, onSignOut, isPremium, accountAccess, scope, context, homeViewModel, this, it)
    }
}

private fun retrySplash(
    homeViewModel: HomeViewModel,
    errorMessage: MutableState<String>,
    retryCount: MutableIntState
) {
    // The error is cleared before retrying so the splash screen stops showing the previous failure
    // while the new attempt runs.
    writeErrorMessage(errorMessage, "")
    homeViewModel.retry()
    // The count rises after retry is requested, so the screen sees the incremented value only once
    // a retry was actually started; for example 0 becomes 1 after the first tap.
    writeRetryCount(retryCount, readRetryCount(retryCount) + 1)
}

private fun launchSplashEffect(
    scope: CoroutineScope,
    context: Context,
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    errorMessage: MutableState<String>
) {
    // The coroutine outlives this call; the splash screen only receives a lambda, so each
    // invocation starts a new launch on the caller's scope rather than running inside composition.
    scope.launch {
        // splashLaunchBlock returns a suspend block, and the trailing call runs it inside this
        // coroutine; without it the block would only be built, never executed.
        splashLaunchBlock(context, navController, homeViewModel, errorMessage)()
    }
}
