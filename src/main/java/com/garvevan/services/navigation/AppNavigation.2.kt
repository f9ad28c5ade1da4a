package com.garvevan.services.navigation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.home.HomeViewModel
import com.garvevan.services.feature.notifications.NotificationsViewModel
import com.garvevan.services.ui.components.s7shBackEnter
import com.garvevan.services.ui.components.s7shBackExit
import com.garvevan.services.ui.components.s7shForwardEnter
import com.garvevan.services.ui.components.s7shForwardExit
import kotlinx.coroutines.CoroutineScope

// Lays out the splash-started NavHost inside a themed column padded for system bars and cutouts.
@Composable
private fun AppNavigationContent(
    controller: NavHostController,
    model: HomeViewModel,
    scope: CoroutineScope,
    context: Context,
    retry: Boolean,
    onComplete: () -> Unit,
    sessionState: MutableState<ResolvedSubscriberSession?>,
    loadingState: MutableState<Boolean>,
    flag: Boolean,
    uiState: State<Boolean>,
    model1: NotificationsViewModel,
    flag2: Boolean,
    access: AccountAccess,
    accountKey: String,
    tabIndex: MutableIntState,
    dialogVisible: MutableState<Boolean>,
) {
    // The inset padding is applied once here, around the whole graph. Screens inside it should not
    // pad for system bars or cutouts again, or the gap doubles.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(
                WindowInsets.systemBars.union(WindowInsets.displayCutout),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) makes the NavHost take all height left in the column after any siblings, so a
        // screen can't push content past the inset padding.
        val navModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)

        // SplashRoute is only the first destination. Each screen is responsible for navigating on
        // from it, so the graph never opens directly on another route.
        NavHost(
            navController = controller,
            startDestination = SplashRoute,
            modifier = navModifier,
            enterTransition = { s7shForwardEnter() },
            exitTransition = { s7shForwardExit() },
            popEnterTransition = { s7shBackEnter() },
            popExitTransition = { s7shBackExit() },
        ) {
            // The NavGraphBuilder is passed as builder so the destinations register on this host.
            // The shared states are handed down as holders, not values, so screens can update
            // them.
            buildNavGraph(
                model = model,
                scope = scope,
                context = context,
                controller = controller,
                tabIndex = tabIndex,
                dialogVisible = dialogVisible,
                retry = retry,
                onComplete = onComplete,
                sessionState = sessionState,
                loadingState = loadingState,
                flag = flag,
                uiState = uiState,
                model1 = model1,
                flag2 = flag2,
                access = access,
                accountKey = accountKey,
                builder = this,
            )
        }
    }
}
