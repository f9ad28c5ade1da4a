package com.garvevan.services.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvevan.services.feature.auth.ForgotPasswordScreen
import com.garvevan.services.feature.auth.LoginScreen
import com.garvevan.services.feature.auth.RegisterScreen
import com.garvevan.services.feature.home.HomeViewModel

// Composable destinations for the login, register and forgot-password screens,
// together with the navigation callbacks each one passes on.
@Composable
fun AnimatedContentScope.loginDestination(
    stepState: MutableState<Int>,
    loggedInState: MutableState<Boolean>,
    model: HomeViewModel,
    controller: NavHostController,
    isLoggedIn: Boolean,
    onDismiss: () -> Unit,
    entry: NavBackStackEntry
) {
    // The back branch reads the flag only when back is pressed, so it reflects the state at that
    // moment rather than at composition.
    LoginScreen(isLoggedIn = isLoggedIn, onDismiss = onDismiss, onNavigateToRegister = {
        controller.navigate(RegisterRoute)
    }, onBack = {
        // With the flag set, clear it and drop the login screen; otherwise replace login with the main screen.
        if (isFlagSet(loggedInState)) {
            setFlag(loggedInState, false)
            // Pops login itself with inclusive set, and saveState false so the popped login state
            // is not kept for later restoration.
            controller.popBackStack(LoginRoute::class, inclusive = true, saveState = false)
        } else {
            controller.navigate(MainRoute) {
                // Removing login from the stack means back from the main screen cannot return to
                // it.
                popUpTo(LoginRoute::class) { inclusive = true }
                launchSingleTop = true
            }
        }
    }, onForgotPassword = { controller.navigate(ForgotPasswordRoute) }, onLoginSuccess = {
        finishLogin(model, controller, stepState, loggedInState)
    }, onNavigateToVerify = { email ->
        controller.navigate(VerifyCodeRoute(email)) {
            // Single-top keeps repeated taps from stacking a second verify screen with the same
            // route on top.
            launchSingleTop = true
        }
    })
}

@Composable
fun AnimatedContentScope.registerDestination(
    isBackEnabled: Boolean,
    onDismiss: () -> Unit,
    controller: NavHostController,
    isLoggedIn: Boolean,
    state: State<NavBackStackEntry?>,
    entry: NavBackStackEntry
) {
    RegisterScreen(isLoggedIn = isLoggedIn, onDismiss = onDismiss, onBack = {
        performAppBack(isBackEnabled, controller, state)
    }, onNavigateToVerify = { email ->
        controller.navigate(VerifyCodeRoute(email)) {
            // Register is removed before verify opens, so back from verify skips the filled-in
            // registration form.
            popUpTo(RegisterRoute::class) { inclusive = true }
            launchSingleTop = true
        }
    }, onNavigateToLogin = {
        controller.navigate(MainRoute) {
            popUpTo(RegisterRoute::class) { inclusive = true }
            launchSingleTop = true
        }
    })
}

@Composable
fun AnimatedContentScope.forgotPasswordDestination(
    isBackEnabled: Boolean,
    onDismiss: () -> Unit,
    controller: NavHostController,
    isLoggedIn: Boolean,
    state: State<NavBackStackEntry?>,
    entry: NavBackStackEntry
) {
    // Unlike register, this screen stays on the stack under verify, so back from verify returns
    // here.
    ForgotPasswordScreen(isLoggedIn = isLoggedIn, onDismiss = onDismiss, onBack = {
        performAppBack(isBackEnabled, controller, state)
    }, onNavigateToReset = { email ->
        controller.navigate(VerifyCodeRoute(email))
    })
}
