/*
 * Chooses the first screen after the splash from the restored auth session result and navigates
 * there. Each branch clears SplashRoute from the back stack.
 */
package com.garvevan.services.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.garvevan.services.core.network.PaymentSignals
import com.garvevan.services.feature.auth.S7SHAuthSessionManager
import com.garvevan.services.feature.auth.S7SHSessionRestoreResult
import com.garvevan.services.feature.home.HomeUiState
import com.garvevan.services.feature.home.HomeViewModel

internal suspend fun runStartupNavigation(
    context: Context,
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    startupError: MutableState<String>
) {
    when (val restore = S7SHAuthSessionManager.restore(context)) {
        S7SHSessionRestoreResult.Main -> {
           // With no PaymentSignals.hold value, startup waits for home data. An Error state is
           // written to startupError and the function returns without navigating, so the splash
           // stays shown.
           if (PaymentSignals.hold.value == null) {
    val homeState = homeViewModel.awaitLoaded()
    if (homeState is HomeUiState.Error) {
        startupError.value = homeState.message
        return
    }
}
navController.navigate(MainRoute) {
    // inclusive = true also removes SplashRoute itself, so pressing back cannot return to it.
    popUpTo<SplashRoute> { inclusive = true }
    launchSingleTop = true
}
return
        }
        is S7SHSessionRestoreResult.VerifyRegistration -> {
            val destination = restore.destination
            // LoginRoute goes under VerifyCodeRoute, so going back from verification lands on
            // login rather than the splash.
            navController.navigate(LoginRoute) {
                popUpTo<SplashRoute> { inclusive = true }
                launchSingleTop = true
            }
            navController.navigate(VerifyCodeRoute(destination)) {
                launchSingleTop = true
            }
            return
        }
        // This result also opens MainRoute, like Main, but without waiting for home data or
        // checking PaymentSignals.
        S7SHSessionRestoreResult.Login -> {
            navController.navigate(MainRoute) {
                popUpTo<SplashRoute> { inclusive = true }
                launchSingleTop = true
            }
            return
        }
    }
}
