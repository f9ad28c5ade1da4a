package com.garvevan.services.navigation

import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvevan.services.feature.home.HomeViewModel
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import org.json.JSONObject

// Pops the back stack only while the current entry is resumed.
private fun performAppBack(
    enabled: Boolean,
    navController: NavHostController,
    currentEntry: State<NavBackStackEntry?>
) {
    if (enabled) {
        // A resumed check stops repeated back presses during a transition from popping more than
        // one entry.
        if (backStackEntryOf(currentEntry)?.lifecycle?.currentState == Lifecycle.State.RESUMED) {
            navController.popBackStack()
        }
    }
}

private fun readString(state: MutableState<String>): String = state.value
private fun createIntState(): MutableState<Int> = mutableStateOf(0)
private fun readInt(state: MutableState<Int>): Int = state.value
private fun writeInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun readIntState(state: MutableIntState): Int = state.intValue
private fun createFlagState(): MutableState<Boolean> = mutableStateOf(false)
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun createSecondFlagState(): MutableState<Boolean> = mutableStateOf(false)
private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFlagTrue(state: MutableState<Boolean>) = writeFlag(state, true)
private fun setFlagFalse(state: MutableState<Boolean>) = writeFlag(state, false)

// Returns to the screen that opened the login if there is one, otherwise replaces the login with the main route.
private fun finishLogin(
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    loginCounter: MutableState<Int>,
    returnFromLogin: MutableState<Boolean>
) {
    // Increments the login counter before anything else so observers of it see a fresh value on
    // every completed login, even when the route does not change.
    writeInt(loginCounter, readInt(loginCounter) + 1)
    homeViewModel.refresh()
    if (readSecondFlag(returnFromLogin)) {
        writeSecondFlag(returnFromLogin, false)
        // Clears the flag before popping so a later login started without a caller falls through
        // to the main route. If no LoginRoute is on the stack the pop returns false and the code
        // falls through to navigate.
        if (navController.popBackStack<LoginRoute>(inclusive = true, saveState = false)) {
            return
        }
    }
    navController.navigate(MainRoute) {
        // Removes the login entry so back from the main route cannot return to the login screen;
        // launchSingleTop avoids stacking a second main entry.
        popUpTo<LoginRoute> { inclusive = true }
        launchSingleTop = true
    }
}

@Composable
private fun LoginButton(
    requestLoginFromSaved: MutableState<Boolean>,
    fromLoginImpl: MutableState<Boolean>,
    navController: NavHostController
) {
    var onLoggedIn = remember(requestLoginFromSaved, fromLoginImpl, navController) {
        {
            // Clears the request flag before navigating so the prompt holding this button is
            // dismissed.
            writeFlag(requestLoginFromSaved, false)
            // Marks the login as opened from a caller, which makes finishLogin pop back to it
            // instead of replacing the login with the main route.
            writeSecondFlag(fromLoginImpl, true)
            navController.navigate(LoginRoute) {
                launchSingleTop = true
            }
        }
    }
    Button(
        onClick = onLoggedIn,
        colors = ButtonDefaults.buttonColors(
            containerColor = S7SHOrange,
            contentColor = s7shOrangeContent()
        )
    ) { Text(Strings.current.btnLogin) }
}

@Composable
private fun CancelButton(requestLoginFromSaved: MutableState<Boolean>) {
    var onCancel = remember(requestLoginFromSaved) {
        {
            writeFlag(requestLoginFromSaved, false)
        }
    }
    TextButton(onClick = onCancel) { Text(Strings.current.btnCancel) }
}

internal fun handleAction(nav: NavHostController, context: android.content.Context, action: JSONObject) {
    when (action.optString("type")) {
        "page" -> {
            // This target goes to a plain string route, while every other page target is wrapped
            // in MainDestinationRoute.
            if (action.optString("target") == "checkout_identity") {
                nav.navigate("checkout_identity") { launchSingleTop = true }
            } else {
                nav.navigate(MainDestinationRoute(action.optString("target"))) { launchSingleTop = true }
            }
        }
        "service" -> nav.navigate(ServiceRoute(action.optString("category"), action.optString("target"))) { launchSingleTop = true }
        "payment" -> nav.navigate(PaymentMethodRoute(action.optString("target").toIntOrNull() ?: 0)) { launchSingleTop = true }
        "url" -> {
            // Only https links are opened externally; any other scheme is ignored.
            val uri = Uri.parse(action.optString("target"))
            // runCatching swallows the failure when no activity can handle the link.
            if (uri.scheme == "https") runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri)) }
        }
    }
}

internal fun handleNotificationAction(nav: NavHostController, type: String?, target: String?) {
    // Type matching ignores case, and a null or unknown type opens the notifications list.
    when (type?.lowercase()) {
        "order" -> target?.let { nav.navigate(OrderDetailsRoute(it)) { launchSingleTop = true } }
        "wallet_transaction", "payment_request", "wallet", "payment" ->
            nav.navigate(MainDestinationRoute("main_wallet")) { launchSingleTop = true }
        "support_ticket", "support" -> {
            // A ticket id opens that ticket; a null or blank target opens the support tab instead.
            if (target.isNullOrBlank()) {
                nav.navigate(MainDestinationRoute("main_support")) { launchSingleTop = true }
            } else nav.navigate(SupportTicketRoute(target)) { launchSingleTop = true }
        }
        else -> nav.navigate(AppNotificationsRoute) { launchSingleTop = true }
    }
}
