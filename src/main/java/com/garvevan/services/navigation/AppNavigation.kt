/*
 * Builds the app's navigation root. AppNavigation creates the shared state: the controller, view
 * models, a login counter, a return-from-login flag, a login-prompt flag, and the splash retry
 * count and error. It works out signedIn from the token store and passes all of this through
 * AppNavigationContent into appNavigationGraph, which registers every destination. Guarded
 * destinations check signedIn; for guests they call AccountAccess.requestLogin, which raises the
 * prompt dialog drawn by the root. The dialog's login button sets the return flag and pushes
 * LoginRoute, and finishLogin later bumps the counter and pops back to the page that asked.
 * Popups, notifications and order alerts turn their actions into routes through handleAction and
 * handleNotificationAction.
 */
package com.garvevan.services.navigation

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.RowScope
import com.garvevan.services.feature.auth.S7SHAuthSessionManager
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.garvevan.services.core.security.SecureTokenStore
import com.garvevan.services.data.local.AppPreferences
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.auth.ForgotPasswordScreen
import com.garvevan.services.feature.auth.GuestNavigationPolicy
import com.garvevan.services.feature.auth.LocalAccountAccess
import com.garvevan.services.feature.appguard.LegalGateViewModel
import com.garvevan.services.feature.notifications.AppPopupHost
import com.garvevan.services.feature.notifications.NotificationPopup
import com.garvevan.services.feature.wallet.ObservePayments
import com.garvevan.services.feature.wallet.PaymentAmountOfferDialog
import com.garvevan.services.feature.wallet.PaymentWatchViewModel
import com.garvevan.services.feature.orders.OrderAttentionHost
import com.garvevan.services.feature.auth.LoginScreen
import com.garvevan.services.feature.auth.RegisterScreen
import com.garvevan.services.feature.auth.ResetPasswordScreen
import com.garvevan.services.feature.auth.ResetSuccessScreen
import com.garvevan.services.feature.auth.VerifyCodeScreen
import com.garvevan.services.feature.categories.S7SHCategoriesScreen
import com.garvevan.services.feature.home.HomeViewModel
import com.garvevan.services.feature.identity.simple.SimpleIdentityScreen
import com.garvevan.services.feature.main.MainAppShell
import com.garvevan.services.feature.main.mainDestinations
import com.garvevan.services.feature.main.MainRoutes
import com.garvevan.services.feature.notifications.NotificationsScreen
import com.garvevan.services.feature.notifications.NotificationsViewModel
import com.garvevan.services.feature.orders.OrderDetailsScreen
import com.garvevan.services.feature.orders.OrderPayloadCodec
import com.garvevan.services.feature.orders.OrderReviewScreen
import com.garvevan.services.feature.search.GlobalSearchScreen
import com.garvevan.services.feature.service.S7SHServiceScreen
import com.garvevan.services.feature.service.ServiceViewModel
import com.garvevan.services.feature.splash.S7SHSplashScreen
import com.garvevan.services.feature.wallet.ShamCashScreen
import com.garvevan.services.feature.wallet.SupportContactsScreen
import com.garvevan.services.ui.components.S7SHPageHeader
import com.garvevan.services.ui.components.s7shBackEnter
import com.garvevan.services.ui.components.s7shBackExit
import com.garvevan.services.ui.components.s7shForwardEnter
import com.garvevan.services.ui.components.s7shForwardExit
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.S7SHTheme
import com.garvevan.services.ui.theme.s7shOrangeContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Pops the back stack only while the current entry is resumed.
private fun performAppBack(
    enabled: Boolean,
    navController: NavHostController,
    currentEntry: State<NavBackStackEntry?>
) {
    // Callers pass canGoBack, which is false when no previous entry exists, so these back buttons
    // do nothing on the first destination instead of emptying the stack.
    if (enabled) {
        // The entry that becomes current stays below RESUMED until its enter transition ends, so a
        // quick second tap during the animation is ignored and pops only one page.
        if (backStackEntryOf(currentEntry)?.lifecycle?.currentState == Lifecycle.State.RESUMED) {
            navController.popBackStack()
        }
    }
}

/**
 * These one-line helpers only read or write a state's value; a write from a click handler makes
 * every composable that read that state recompose, which is how the root reacts to dialog and
 * login changes.
 */
private fun readString(state: MutableState<String>): String = state.value
/**
 * Backs loginCounter, which starts at 0 and only grows; its value is a remember key for signedIn
 * in AppNavigation.
 */
private fun createIntState(): MutableState<Int> = mutableStateOf(0)
private fun readInt(state: MutableState<Int>): Int = state.value
private fun writeInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun readIntState(state: MutableIntState): Int = state.intValue
/**
 * Backs loginPrompt: true while the login dialog is shown.
 */
private fun createFlagState(): MutableState<Boolean> = mutableStateOf(false)
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Backs returnFromLogin; it behaves like createFlagState, and the separate name only keeps the two
 * flags apart at call sites.
 */
private fun createSecondFlagState(): MutableState<Boolean> = mutableStateOf(false)
private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Passed to AccountAccess as its login request, so any guarded page that asks for login just
 * raises the dialog flag.
 */
private fun setFlagTrue(state: MutableState<Boolean>) = writeFlag(state, true)
private fun setFlagFalse(state: MutableState<Boolean>) = writeFlag(state, false)

/**
 * Reads the live value at call time, so a click handler sees the entry that is current now rather
 * than the one captured when the lambda was built.
 */
private fun backStackEntryOf(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value
/**
 * The retry count is a MutableIntState, which holds a plain Int without boxing.
 */
private fun readRetryCount(state: MutableIntState): Int = readIntState(state)
private fun writeRetryCount(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Holds the splash screen's startup error; retrySplash resets it before each retry.
 */
private fun readErrorMessage(state: MutableState<String>): String = readString(state)
private fun writeErrorMessage(state: MutableState<String>, value: String) { state.value = value }

// The splash start-up: restores the session and opens the first screen.
private fun splashLaunchBlock(
    context: Context,
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    startupError: MutableState<String>
): suspend () -> Unit = { runStartupNavigation(context, navController, homeViewModel, startupError) }

/**
 * Labels for the two buttons of the login dialog; as const vals they are inlined at each use
 * through Strings.current.
 */
private object Strings {
    object current {
        const val btnLogin = "تسجيل الدخول"
        const val btnCancel = "متابعة التصفح"
    }
}

/**
 * Button content runs in RowScope, so the label helpers are RowScope extensions that pass that
 * scope on to the label content.
 */
@Composable
private fun RowScope.loginButtonLabel() = ComposableSingletonsAppNavigationKt.loginToContinueLabel(this)

@Composable
private fun RowScope.identityLoginButtonLabel() = ComposableSingletonsAppNavigationKt.identityLoginToContinueLabel(this)

@Composable
private fun RowScope.identityFallbackButtonLabel() = ComposableSingletonsAppNavigationKt.backToPaymentLabel(this)

// The support pages' back actions all pop the current entry.
private fun loginBack(controller: NavHostController) { controller.popBackStack() }
/**
 * Used as the support ticket page's header back, while loginBack serves its signed-out header.
 */
private fun supportCenterBack(controller: NavHostController) { controller.popBackStack() }
/**
 * Used as the support contacts screen's own back action.
 */
private fun supportTicketBack(controller: NavHostController) { controller.popBackStack() }

// The search page shows its results in place; a submitted main page's title opens that page, a
// suggestion or a result opens its category or service.
private fun onSearchQuery(signedIn: Boolean, access: AccountAccess, nav: NavHostController, query: String) {
    // The query is trimmed and compared exactly with each main destination's title, so surrounding
    // spaces still match but a different letter case does not; the first match goes through
    // navigateToMainDestination, which applies the guest policy, and no match does nothing.
    mainDestinations.firstOrNull { it.title == query.trim() }?.let { nav.navigateToMainDestination(signedIn, access, it.route) }
}
/**
 * The suggestion value is taken as a category slug and opens that category page.
 */
private fun onSearchSuggestion(nav: NavHostController, categorySlug: String) = nav.navigateToCategory(categorySlug)
private fun onSearchCategory(nav: NavHostController, category: String, service: String?) {
    // A null or blank service, for example "  ", opens the category; any other value opens that
    // service within the category.
    if (service.isNullOrBlank()) nav.navigateToCategory(category) else nav.navigateToService(category, service)
}

// A page found the session gone: the user signs in again.
private suspend fun logoutAndOpenLogin(context: Context, navController: NavHostController) {
    // The session is ended before the login screen is pushed; the navigation runs only after the
    // suspending logout returns.
    S7SHAuthSessionManager.logout(context)
    // launchSingleTop keeps a second call from stacking another login screen on top of one already
    // current.
    navController.navigate(LoginRoute) { launchSingleTop = true }
}

/**
 * The app's root: the navigation graph with its shared state, the login prompt for guests, and the
 * hosts for popups, order attention and service links.
 */
@Composable
fun AppNavigation() {
    // This one controller drives the whole graph and is passed down to every destination and
    // action handler.
    val navController = rememberNavController()
    // Called outside the NavHost, so these view models belong to the root owner and the same
    // instances are shared by every destination that receives them.
    val homeViewModel: HomeViewModel = viewModel()
    val notificationsViewModel: NotificationsViewModel = viewModel()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The splash screen's retry count and error live here rather than in the destination, so they
    // survive the splash entry leaving composition.
    val retryCount = remember { mutableIntStateOf(0) }
    val startupError = remember { mutableStateOf("") }
    val loginCounter = remember { createIntState() }
    // Set only by the dialog's login button; while true, finishing or skipping login pops back to
    // the page that asked instead of opening main.
    val returnFromLogin = remember { createSecondFlagState() }
    val loginPrompt = remember { createFlagState() }
    val systemDark = isSystemInDarkTheme()
    val preferences = remember { AppPreferences(context) }
    // A null value, including the initial one before the preference flow emits, falls back to the
    // system setting.
    val darkMode = preferences.darkModeFlow.collectAsState(initial = null).value ?: systemDark
    // Updates on every navigation, which makes this composable recompose and re-evaluate the
    // remember keys below.
    val currentEntry = navController.currentBackStackEntryAsState()
    // Read again after each login and on each navigation, so a sign-out or an expired token shows.
    val signedIn = remember(readInt(loginCounter), currentEntry.value) { SecureTokenStore(context).hasToken() }
    // Recomputed only when signedIn flips; it keys the popup host, the consent check and the
    // per-account service view models.
    val accountKey = remember(signedIn) { SecureTokenStore(context).sessionStorageKey() }
    // Both parts are read on each recomposition; it is false on the start destination, where
    // nothing lies below to return to.
    val canGoBack = currentEntry.value != null && navController.previousBackStackEntry != null
    // A new AccountAccess is built only when signedIn changes, and it is provided to all content
    // through LocalAccountAccess.
    val access = remember(signedIn) { AccountAccess(signedIn) { setFlagTrue(loginPrompt) } }
    // The consent gate checks again for each new session; its model checked the first one itself.
    val legalGate: LegalGateViewModel = viewModel()
    // Seeded with the first key, so the effect below finds them equal on first composition and
    // skips refresh; a later key change stores the new key and refreshes once.
    val legalAccount = remember { mutableStateOf(accountKey) }
    LaunchedEffect(accountKey) { if (legalAccount.value != accountKey) { legalAccount.value = accountKey; legalGate.refresh() } }

    // Keyed on signedIn so the listener is rebuilt with the current value; a listener kept from
    // before would keep reporting the old sign-in state on every destination change.
    DisposableEffect(navController, notificationsViewModel, signedIn) {
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            notificationsViewModel.setLoggedIn(signedIn, destination.hasRoute<AppNotificationsRoute>())
        }
        navController.addOnDestinationChangedListener(listener)
        // Removing the listener on dispose means at most one listener from this effect is attached
        // at any time.
        onDispose { navController.removeOnDestinationChangedListener(listener) }
    }
    // Runs for as long as AppNavigation stays composed with this controller and is cancelled with
    // the composition; each collected item is handled by a RouteCollector for ServiceRoute bound
    // to the controller.
    LaunchedEffect(navController) { SupportServiceNavigation.routes.collect(RouteCollector<ServiceRoute>(navController)) }

    S7SHTheme(darkMode) {
        CompositionLocalProvider(LocalAccountAccess provides access) {
            AppNavigationContent(
                navController, homeViewModel, scope, context, darkMode, { scope.launch { preferences.setDarkMode(!darkMode) } }, loginCounter,
                returnFromLogin, canGoBack, currentEntry, notificationsViewModel, signedIn, access, accountKey,
                retryCount, startupError,
            )
            // key(accountKey) drops the popup host's remembered state when the account changes, so
            // one account's popup state is not carried into the next.
            key(accountKey) { AppPopupHost(available = signedIn, onOpen = { action -> handleAction(navController, context, action) }) }
            NotificationPopup(notificationsViewModel) { type, target -> handleNotificationAction(navController, type, target) }
            if (signedIn) {
                // Only composed while signed in, and obtained here outside the NavHost, so it is
                // shared at the root rather than tied to one destination.
                val payments: PaymentWatchViewModel = viewModel()
                ObservePayments(payments)
                PaymentAmountOfferDialog(payments)
                // Keyed on a Boolean, so the effect runs again only when an offer appears or goes
                // away, not when one offer replaces another.
                LaunchedEffect(payments.amountOffer != null) { notificationsViewModel.setPaymentDecisionActive(payments.amountOffer != null) }
            }
            // Order alerts open the support ticket page for the given reference, pushed once
            // thanks to launchSingleTop.
            OrderAttentionHost(enabled = signedIn, onOpenSupport = { reference ->
                navController.navigate(SupportTicketRoute(reference)) { launchSingleTop = true }
            })
            // The dialog sits above the whole graph while the flag is true; dismissing it outside
            // the buttons only clears the flag and leaves navigation as it is.
            if (readFlag(loginPrompt)) {
                AlertDialog(
                    onDismissRequest = { setFlagFalse(loginPrompt) },
                    confirmButton = { LoginButton(loginPrompt, returnFromLogin, navController) },
                    dismissButton = { CancelButton(loginPrompt) },
                    icon = ComposableSingletonsAppNavigationKt.loginPromptIcon,
                    title = ComposableSingletonsAppNavigationKt.loginPromptTitle,
                    text = ComposableSingletonsAppNavigationKt.loginPromptText,
                )
            }
        }
    }
}

// Returns to the screen that opened the login if there is one, otherwise replaces the login with the main route.
private fun finishLogin(
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    loginCounter: MutableState<Int>,
    returnFromLogin: MutableState<Boolean>
) {
    // Bumping the counter changes a remember key for signedIn, so the token store is read again on
    // the next composition and guarded pages switch to their signed-in content.
    writeInt(loginCounter, readInt(loginCounter) + 1)
    homeViewModel.refresh()
    // The flag is cleared here so a later login without the dialog does not pop back by mistake.
    if (readSecondFlag(returnFromLogin)) {
        writeSecondFlag(returnFromLogin, false)
        // Returns false when no login entry is on the stack, and the code then falls through to
        // opening main. Example: registering from the dialog gives [Main, PaymentMethod, Login,
        // VerifyCode], since register was replaced by verify, and popping to Login inclusive
        // leaves [Main, PaymentMethod].
        if (navController.popBackStack<LoginRoute>(inclusive = true, saveState = false)) {
            return
        }
    }
    // Without a return target, main replaces the login screen and everything above it, so back
    // does not lead into the auth flow.
    navController.navigate(MainRoute) {
        popUpTo<LoginRoute> { inclusive = true }
        launchSingleTop = true
    }
}

@Composable
private fun LoginButton(
    loginPrompt: MutableState<Boolean>,
    returnFromLogin: MutableState<Boolean>,
    navController: NavHostController
) {
    // The remembered lambda is rebuilt only when one of its three inputs changes, so the button
    // does not get a new click handler on every recomposition.
    var onLogin = remember(loginPrompt, returnFromLogin, navController) {
        {
            // The dialog closes and the return flag is set before the push, so LoginScreen's
            // callbacks find the flag set when they run.
            writeFlag(loginPrompt, false)
            writeSecondFlag(returnFromLogin, true)
            navController.navigate(LoginRoute) {
                launchSingleTop = true
            }
        }
    }
    Button(
        onClick = onLogin,
        colors = ButtonDefaults.buttonColors(
            containerColor = S7SHOrange,
            contentColor = s7shOrangeContent()
        )
    ) { Text(Strings.current.btnLogin) }
}

@Composable
private fun CancelButton(loginPrompt: MutableState<Boolean>) {
    // Cancel only hides the dialog; the user stays on the guarded page, whose own login button can
    // raise it again.
    var onCancel = remember(loginPrompt) {
        {
            writeFlag(loginPrompt, false)
        }
    }
    TextButton(onClick = onCancel) { Text(Strings.current.btnCancel) }
}

internal fun handleAction(nav: NavHostController, context: android.content.Context, action: JSONObject) {
    // optString gives an empty value for a missing key, so an action without a known type matches
    // no branch and is ignored.
    when (action.optString("type")) {
        "page" -> {
            // The identity page is registered under a plain string route, so it is matched by name
            // before any typed route is built.
            if (action.optString("target") == "checkout_identity") {
                nav.navigate("checkout_identity") { launchSingleTop = true }
            } else {
                // Any other target is used as a main page route as given; no guest policy check
                // happens on this path.
                nav.navigate(MainDestinationRoute(action.optString("target"))) { launchSingleTop = true }
            }
        }
        "service" -> nav.navigate(ServiceRoute(action.optString("category"), action.optString("target"))) { launchSingleTop = true }
        "payment" -> nav.navigate(PaymentMethodRoute(action.optString("target").toIntOrNull() ?: 0)) { launchSingleTop = true }
        "url" -> {
            // Only https links are handed to the system viewer; other schemes are dropped, and
            // runCatching swallows a failed start such as having no app that can view the link.
            val uri = Uri.parse(action.optString("target"))
            if (uri.scheme == "https") runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri)) }
        }
    }
}

internal fun handleNotificationAction(nav: NavHostController, type: String?, target: String?) {
    // The type is lowercased, so "ORDER" and "order" both open the order. A null type falls to the
    // notifications list, an order with a null target does nothing, and a support type with a
    // blank target opens the main support page instead of a ticket.
    when (type?.lowercase()) {
        "order" -> target?.let { nav.navigate(OrderDetailsRoute(it)) { launchSingleTop = true } }
        "wallet_transaction", "payment_request", "wallet", "payment" ->
            nav.navigate(MainDestinationRoute("main_wallet")) { launchSingleTop = true }
        "support_ticket", "support" -> {
            if (target.isNullOrBlank()) {
                nav.navigate(MainDestinationRoute("main_support")) { launchSingleTop = true }
            } else nav.navigate(SupportTicketRoute(target)) { launchSingleTop = true }
        }
        else -> nav.navigate(AppNotificationsRoute) { launchSingleTop = true }
    }
}

// Lays out the splash-started NavHost inside a themed column padded for system bars and cutouts.
@Composable
private fun AppNavigationContent(
    controller: NavHostController,
    homeViewModel: HomeViewModel,
    scope: CoroutineScope,
    context: Context,
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    loginCounter: MutableState<Int>,
    returnFromLogin: MutableState<Boolean>,
    canGoBack: Boolean,
    currentEntry: State<NavBackStackEntry?>,
    notificationsViewModel: NotificationsViewModel,
    signedIn: Boolean,
    access: AccountAccess,
    accountKey: String,
    retryCount: MutableIntState,
    startupError: MutableState<String>,
) {
    // Insets are applied once here, so no destination pads itself; union takes the larger of the
    // system bars and the display cutout on each side.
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
        // weight(1f) gives the NavHost all the column height that is left.
        val navModifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)

        // Every launch starts on splash, whose startup block then chooses the first real screen;
        // forward and back pushes get separate transition pairs.
        NavHost(
            navController = controller,
            startDestination = SplashRoute,
            modifier = navModifier,
            enterTransition = { s7shForwardEnter() },
            exitTransition = { s7shForwardExit() },
            popEnterTransition = { s7shBackEnter() },
            popExitTransition = { s7shBackExit() },
        ) {
            // The builder is passed in as the last argument, since appNavigationGraph is a plain
            // function rather than a NavGraphBuilder extension.
            appNavigationGraph(
                homeViewModel,
                scope,
                context,
                controller,
                retryCount,
                startupError,
                darkMode,
                onThemeChange,
                loginCounter,
                returnFromLogin,
                canGoBack,
                currentEntry,
                notificationsViewModel,
                signedIn,
                access,
                accountKey,
                this,
            )
        }
    }
}

// Registers the route destinations of the NavHost graph; the splash screen's retry and
// launch handlers follow below.
fun appNavigationGraph(
    homeViewModel: HomeViewModel,
    scope: CoroutineScope,
    context: Context,
    navController: NavHostController,
    retryCount: MutableIntState,
    errorMessage: MutableState<String>,
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    loginCounter: MutableState<Int>,
    returnFromLogin: MutableState<Boolean>,
    canGoBack: Boolean,
    currentEntry: State<NavBackStackEntry?>,
    notificationsViewModel: NotificationsViewModel,
    signedIn: Boolean,
    accountAccess: AccountAccess,
    accountKey: String,
    navGraph: NavGraphBuilder
) {
    // The retry count and error are read at composition, so a retry that changes either one
    // recomposes the splash screen with the new values.
    navGraph.composable<SplashRoute> {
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
        // Each destination receives this AnimatedContentScope and the NavBackStackEntry so it
        // can read arguments and take part in transitions.
        loginDestination(loginCounter, returnFromLogin, homeViewModel, navController, darkMode, onThemeChange, it)
    }
    navGraph.composable<RegisterRoute> {
        registerDestination(canGoBack, onThemeChange, navController, darkMode, currentEntry, it)
    }
    navGraph.composable<ForgotPasswordRoute> {
        forgotPasswordDestination(canGoBack, onThemeChange, navController, darkMode, currentEntry, it)
    }
    navGraph.composable<VerifyCodeRoute> { backStackEntry ->
        val destination = backStackEntry.toRoute<VerifyCodeRoute>().destination
        VerifyCodeScreen(
            destination = destination,
            darkMode = darkMode,
            onThemeChange = onThemeChange,
            onBack = { performAppBack(canGoBack, navController, currentEntry) },
            onRegistrationVerified = { finishLogin(homeViewModel, navController, loginCounter, returnFromLogin) },
            onPasswordResetCodeReady = { navController.navigate(ResetPasswordRoute) },
        )
    }
    navGraph.composable<ResetPasswordRoute> {
        ResetPasswordScreen(
            darkMode = darkMode,
            onThemeChange = onThemeChange,
            onBack = { performAppBack(canGoBack, navController, currentEntry) },
            onCompleted = {
                // Drop the whole reset flow so back does not return to it.
                navController.navigate(ResetSuccessRoute) {
                    // Example: [Login, ForgotPassword, VerifyCode, ResetPassword] becomes [Login,
                    // ResetSuccess].
                    popUpTo<ForgotPasswordRoute> { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
    navGraph.composable<ResetSuccessRoute> {
        ResetSuccessScreen(
            darkMode = darkMode,
            onThemeChange = onThemeChange,
            onLogin = {
                navController.navigate(LoginRoute) {
                    // The success page is dropped; if a login screen is then on top,
                    // launchSingleTop reuses it rather than stacking a second one.
                    popUpTo<ResetSuccessRoute> { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
    // MainRoute and MainDestinationRoute render the same shell; entryContent turns MainRoute into
    // the home page.
    navGraph.composable<MainRoute> {
        entryContent(homeViewModel, navController, darkMode, onThemeChange, signedIn, accountAccess, scope, context, notificationsViewModel, it)
    }
    navGraph.composable<CategoryRoute> {
        CategoryRouteScreen(canGoBack, currentEntry, navController, it)
    }
    navGraph.composable<PaymentMethodRoute> {
        // The payment page reads its plan id from the route, and guests get a login page instead.
        PaymentRouteScreen(signedIn, accountAccess, navController, it)
    }
    // The funding and identity pages use string routes, and handlers elsewhere navigate to them by
    // these exact strings.
    navGraph.composable("checkout_funding") {
        fundingRouteContent(signedIn, accountAccess, navController, this, it)
    }
    navGraph.composable("checkout_identity") {
        identityRouteContent(signedIn, accountAccess, navController, this, it)
    }
    navGraph.composable<ServiceRoute> {
        // The per-account key is the suffix of the service view model's key, so two accounts
        // never share one.
        serviceRouteContent(accountKey, canGoBack, currentEntry, navController, this, it)
    }
    navGraph.composable<OrderReviewRoute> {
        accountOrOrderReviewContent(signedIn, accountAccess, canGoBack, currentEntry, navController, this, it)
    }
    navGraph.composable<OrderDetailsRoute> {
        orderDetailsOrLogin(signedIn, accountAccess, canGoBack, currentEntry, navController, it)
    }
    navGraph.composable<SupportTicketRoute> {
        supportOrLogin(signedIn, accountAccess, navController, it)
    }
    navGraph.composable<OrderSupportRoute> {
        loginOrContactDestination(signedIn, accountAccess, navController, this, it)
    }
    navGraph.composable<AppSearchRoute> {
        searchDestination(navController, signedIn, accountAccess, this, it)
    }
    // The notifications destination is added through a NavGraphBuilder extension defined further
    // down.
    navGraph.notificationsDestination(signedIn, accountAccess, navController, notificationsViewModel)
    navGraph.composable<MainDestinationRoute> {
        entryContent(homeViewModel, navController, darkMode, onThemeChange, signedIn, accountAccess, scope, context, notificationsViewModel, it)
    }
}

private fun retrySplash(
    homeViewModel: HomeViewModel,
    errorMessage: MutableState<String>,
    retryCount: MutableIntState
) {
    // The old error is cleared first, so the splash screen stops showing it while the retry runs.
    writeErrorMessage(errorMessage, "")
    homeViewModel.retry()
    // The new count is passed to the splash screen on its next composition, so the screen can tell
    // that a retry happened.
    writeRetryCount(retryCount, readRetryCount(retryCount) + 1)
}

private fun launchSplashEffect(
    scope: CoroutineScope,
    context: Context,
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    errorMessage: MutableState<String>
) {
    // The startup block runs in the root scope, so it keeps running after the splash entry leaves
    // composition and stops only when AppNavigation does.
    scope.launch {
        splashLaunchBlock(context, navController, homeViewModel, errorMessage)()
    }
}

// Composable destinations for the login, register and forgot-password screens,
// together with the navigation callbacks each one passes on.
@Composable
fun AnimatedContentScope.loginDestination(
    loginCounter: MutableState<Int>,
    returnFromLogin: MutableState<Boolean>,
    homeViewModel: HomeViewModel,
    controller: NavHostController,
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    entry: NavBackStackEntry
) {
    LoginScreen(darkMode = darkMode, onThemeChange = onThemeChange, onCreateAccount = {
        controller.navigate(RegisterRoute)
    }, onBrowse = {
        // With the flag set, clear it and drop the login screen; otherwise replace login with the main screen.
        if (readSecondFlag(returnFromLogin)) {
            // The flag is cleared before popping, so a later login opened without the dialog opens
            // main.
            writeSecondFlag(returnFromLogin, false)
            // Popping to LoginRoute inclusive returns the guest to the guarded page that opened
            // the dialog.
            controller.popBackStack(LoginRoute::class, inclusive = true, saveState = false)
        } else {
            controller.navigate(MainRoute) {
                popUpTo(LoginRoute::class) { inclusive = true }
                launchSingleTop = true
            }
        }
    }, onForgotPassword = { controller.navigate(ForgotPasswordRoute) }, onLoginSuccess = {
        finishLogin(homeViewModel, controller, loginCounter, returnFromLogin)
    }, onVerificationRequired = { email ->
        controller.navigate(VerifyCodeRoute(email)) {
            // The login screen stays below the verify page, so finishLogin can still find and pop
            // it after the code is confirmed.
            launchSingleTop = true
        }
    })
}

@Composable
fun AnimatedContentScope.registerDestination(
    isBackEnabled: Boolean,
    onThemeChange: () -> Unit,
    controller: NavHostController,
    darkMode: Boolean,
    state: State<NavBackStackEntry?>,
    entry: NavBackStackEntry
) {
    RegisterScreen(darkMode = darkMode, onThemeChange = onThemeChange, onBack = {
        performAppBack(isBackEnabled, controller, state)
    }, onNavigateToVerify = { email ->
        controller.navigate(VerifyCodeRoute(email)) {
            // Register is replaced by the verify page, so back from verify skips the filled form.
            popUpTo(RegisterRoute::class) { inclusive = true }
            launchSingleTop = true
        }
    }, onNavigateToLogin = {
        controller.navigate(LoginRoute) {
            // The register page is removed when going to login, so back from login does not reopen
            // the form.
            popUpTo(RegisterRoute::class) { inclusive = true }
            launchSingleTop = true
        }
    })
}

@Composable
fun AnimatedContentScope.forgotPasswordDestination(
    isBackEnabled: Boolean,
    onThemeChange: () -> Unit,
    controller: NavHostController,
    darkMode: Boolean,
    state: State<NavBackStackEntry?>,
    entry: NavBackStackEntry
) {
    ForgotPasswordScreen(darkMode = darkMode, onThemeChange = onThemeChange, onBack = {
        performAppBack(isBackEnabled, controller, state)
    }, onSendCode = { email ->
        controller.navigate(VerifyCodeRoute(email))
    })
}

fun NavHostController.navigateToService(categoryId: String, serviceId: String) {
    // launchSingleTop stops a quick double tap from stacking two service pages.
    navigate(ServiceRoute(categoryId, serviceId)) {
        launchSingleTop = true
    }
}

fun NavHostController.navigateToOrderDetails(orderId: String) {
    // Used for order links; like the service helper, it pushes with launchSingleTop.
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
    // The route is decoded from this entry's arguments on each composition.
    val route = backStackEntry.toRoute<CategoryRoute>()
    val categoryId = route.categoryId
    S7SHCategoriesScreen(
        categoryId = categoryId,
        onBack = remember(canGoBack, currentEntry, controller) {
            {
                performAppBack(canGoBack, controller, currentEntry)
            }
        },
        onServiceClick = remember(controller, route) {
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
        // LaunchedEffect(Unit) runs each time this branch enters composition, so arriving as a
        // guest raises the dialog, and the button below raises it again after a cancel.
        LaunchedEffect(Unit) { access.requestLogin() }
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header back pops the guarded page itself.
            S7SHPageHeader("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644", onBack = remember(controller) { { controller.popBackStack() } })
            TextButton(onClick = access.requestLogin) {
                Text("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644")
            }
        }
        return
    }

    // Example: a popup action of type payment with target "3" arrives here with initialPlanId 3;
    // its services action opens the identity page.
    ShamCashScreen(
        onBack = remember(controller) {
            {
                controller.popBackStack()
            }
        },
        onOpenServices = remember(controller) { { controller.navigate("checkout_identity") { launchSingleTop = true } } },
        initialPlanId = entry.toRoute<PaymentMethodRoute>().id,
    )
}

// Two composable route bodies of the navigation graph. Each shows a login page when
// the user is signed out, and a second screen when signed in.

@Composable
private fun fundingRouteContent(
    loggedIn: Boolean,
    access: AccountAccess,
    controller: NavHostController,
    composableScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    if (!loggedIn) {
        LaunchedEffect(Unit) { access.requestLogin() }
        // Login page: header with back navigation and a login button.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header's back pops the funding page itself.
            S7SHPageHeader(title = "تسجيل الدخول", onBack = { controller.popBackStack() })
            // This label is one of the RowScope label helpers defined near the top.
            TextButton(onClick = access.requestLogin) { loginButtonLabel() }
        }
    } else {
        // Signed in: ShamCash. Home pops the back stack; next opens the
        // checkout_identity route as single top.
        ShamCashScreen(
            onHome = { controller.popBackStack() },
            onNext = { controller.navigate("checkout_identity") { launchSingleTop = true } },
        )
    }
}

/**
 * Unlike the funding route, the signed-in branch offers no forward navigation, only a way back.
 */
@Composable
private fun identityRouteContent(
    loggedIn: Boolean,
    access: AccountAccess,
    controller: NavHostController,
    composableScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Differs from the funding route only in the loader it calls and the button label it shows.
    if (!loggedIn) {
        // Same login page as the funding route.
        LaunchedEffect(Unit) { access.requestLogin() }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The identity page's guest branch uses its own label helper, otherwise matching the
            // funding route.
            S7SHPageHeader(title = "تسجيل الدخول", onBack = { controller.popBackStack() })
            TextButton(onClick = access.requestLogin) { identityLoginButtonLabel() }
        }
    } else {
        // Signed in: back gesture pops; a back button sits above the identity screen.
        BackHandler { controller.popBackStack() }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This button and the BackHandler above it both pop exactly one entry.
            TextButton(onClick = { controller.popBackStack() }) { identityFallbackButtonLabel() }
            SimpleIdentityScreen()
        }
    }
}

// Service page destination: the view model is keyed per service id plus the given suffix.
@Composable
private fun serviceRouteContent(
    keySuffix: String,
    canGoBack: Boolean,
    currentEntry: State<NavBackStackEntry?>,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val route = backStackEntry.toRoute<ServiceRoute>()
    // Example: service id "42" with suffix "abc" gives the key "service-42-abc", so each service
    // and account pair gets its own view model in this entry's store.
    val serviceKey = "service-${route.serviceId}-$keySuffix"
    // Called inside a destination, so the view model belongs to this back stack entry and is
    // cleared when the entry is popped.
    val serviceViewModel: ServiceViewModel = viewModel(key = serviceKey)
    S7SHServiceScreen(
        categoryId = route.categoryId,
        serviceId = route.serviceId,
        onBack = { performAppBack(canGoBack, navController, currentEntry) },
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
        onOpenWallet = {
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
    canGoBack: Boolean,
    currentEntry: State<NavBackStackEntry?>,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Route arguments are decoded only in the signed-in branch; guests see the login page and the
    // dialog.
    if (!isLoggedIn) {
        LaunchedEffect(Unit) {
            account.requestLogin()
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader(
                title = "تسجيل الدخول",
                onBack = { navController.popBackStack() },
            )
            TextButton(onClick = account.requestLogin) {
                Text(text = "دخول", style = MaterialTheme.typography.labelLarge)
            }
        }
    } else {
        val route = backStackEntry.toRoute<OrderReviewRoute>()
        OrderReviewScreen(
            categoryId = route.categoryId,
            serviceId = route.serviceId,
            selectedOptionId = route.selectedOptionId,
            payloadJson = route.payloadJson,
            onBack = { performAppBack(canGoBack, navController, currentEntry) },
            onOrderCreated = { orderId ->
                navController.navigate(OrderDetailsRoute(orderId)) {
                    // The review page is removed once the order exists. Example: [Main, Service,
                    // OrderReview] becomes [Main, Service, OrderDetails], so back returns to the
                    // service.
                    popUpTo<OrderReviewRoute> { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
}

@Composable
private fun AnimatedContentScope.orderDetailsOrLogin(
    isLoggedIn: Boolean,
    access: AccountAccess,
    canGoBack: Boolean,
    state: State<NavBackStackEntry?>,
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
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
            S7SHPageHeader(title = "تسجيل الدخول", onBack = {
                controller.popBackStack()
            })
            TextButton(
                onClick = access.requestLogin,
                content = { Text("تسجيل الدخول") },
            )
        }
        return
    }
    // The order id comes from this entry's OrderDetailsRoute arguments.
    val orderId = backStackEntry.toRoute<OrderDetailsRoute>().orderId
    OrderDetailsScreen(
        orderId = orderId,
        onBack = {
            performAppBack(canGoBack, controller, state)
        },
        onOpenSupport = { reference ->
            controller.navigate(
                OrderSupportRoute(reference),
            ) {
                // Support from an order pushes OrderSupportRoute, which is handled by
                // loginOrContactDestination rather than the ticket page.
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
            S7SHPageHeader(title = "تسجيل الدخول", onBack = {
                loginBack(controller)
            })
            TextButton(
                onClick = access.requestLogin,
                content = { Text("تسجيل الدخول") },
            )
        }
        return
    }
    // The signed-in ticket page stacks a page header above the contacts screen, and each of them
    // has a back action that pops one entry.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        S7SHPageHeader(title = "مركز الدعم", onBack = {
            supportCenterBack(controller)
        })
        // The reference from the route is handed on so the contacts screen can start with it
        // selected.
        val reference = entry.toRoute<SupportTicketRoute>().reference
        SupportContactsScreen(
            onBack = {
                supportTicketBack(controller)
            },
            preselectedReference = reference,
            onVerifyIdentity = { controller.navigate("checkout_identity") { launchSingleTop = true } },
        )
    }
}

// Signed-out users get a login prompt; signed-in users see the support contacts for the order.
@Composable
private fun loginOrContactDestination(isSignedIn: Boolean, account: AccountAccess, navController: NavHostController, animateVisibilityScope: AnimatedContentScope, entry: NavBackStackEntry) {
    if (!isSignedIn) {
        LaunchedEffect(Unit) {
            account.requestLogin()
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader("تسجيل الدخول", onBack = { navController.popBackStack() })
            TextButton(
                onClick = account.requestLogin,
                content = { Text("تسجيل الدخول") },
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            S7SHPageHeader("تواصل معنا", onBack = { navController.popBackStack() })
            // Both the header and the contacts screen pop this page; the order's reference comes
            // from OrderSupportRoute.
            SupportContactsScreen(
                onBack = { navController.popBackStack() },
                reference = entry.toRoute<OrderSupportRoute>().reference,
                onVerifyIdentity = { navController.navigate("checkout_identity") { launchSingleTop = true } },
            )
        }
    }
}

@Composable
private fun searchDestination(navController: NavHostController, isSignedIn: Boolean, account: AccountAccess, animateVisibilityScope: AnimatedContentScope, entry: NavBackStackEntry) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        S7SHPageHeader("البحث", onBack = { navController.popBackStack() })
        // The search screen's three callbacks are mapped onto onSearchQuery, onSearchSuggestion
        // and onSearchCategory.
        GlobalSearchScreen(
            onOpenQuery = { query ->
                onSearchQuery(isSignedIn, account, navController, query)
            },
            onOpenSuggestion = { query ->
                onSearchSuggestion(navController, query)
            },
            onOpenCategory = { category, service ->
                onSearchCategory(navController, category, service)
            },
        )
    }
}

private fun NavHostController.navigateToMainDestination(
    signedIn: Boolean,
    accountAccess: AccountAccess,
    route: String,
) {
    // Only a signed-out caller is checked against the guest policy; a route
    // that needs login then asks for sign-in and returns without navigating, so nothing is pushed
    // on the back stack.
    if (!signedIn && GuestNavigationPolicy.requiresLogin(route)) {
        accountAccess.requestLogin()
        return
    }
    // Reached only by signed-in users or routes the guest policy allows.
    navigate(MainDestinationRoute(route))
}

private fun NavHostController.navigateToCategory(category: String) {
    // Each call pushes a new category page with that category as its argument.
    navigate(CategoryRoute(category))
}

private fun NavGraphBuilder.notificationsDestination(
    signedIn: Boolean,
    accountAccess: AccountAccess,
    navController: NavHostController,
    notificationsViewModel: NotificationsViewModel,
) {
    composable<AppNotificationsRoute> {
        // Guests get a sign-in prompt instead of the notifications list.
        if (!signedIn) {
            LaunchedEffect(Unit) { accountAccess.requestLogin() }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                S7SHPageHeader(
                    "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644",
                    onBack = { navController.popBackStack() },
                )
                TextButton(onClick = accountAccess.requestLogin) {
                    // The button label comes from a string resource, while the header above uses
                    // an inline title.
                    Text(androidx.compose.ui.res.stringResource(com.garvevan.services.R.string.catalog_sign_in))
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                S7SHPageHeader(
                    "\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a",
                    onBack = { navController.popBackStack() },
                )
                NotificationsScreen(
                    viewModel = notificationsViewModel,
                    onOpenNotification = remember(navController) { { type, targetId ->
                        when (type) {
                            "order" -> targetId?.let { navController.navigate(OrderDetailsRoute(it)) { launchSingleTop = true } }
                            "support", "support_ticket" -> targetId?.let { navController.navigate(SupportTicketRoute(it)) { launchSingleTop = true } }
                            "wallet", "wallet_transaction", "payment", "payment_request" ->
                                navController.navigate(MainDestinationRoute("main_wallet")) { launchSingleTop = true }
                        }
                    } },
                )
            }
        }
    }
}

// Content of the main destination: shows the app shell on the requested page and wires
// its navigation callbacks to the root controller.
@Composable
private fun AnimatedContentScope.entryContent(
    homeViewModel: HomeViewModel,
    rootNavController: NavHostController,
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    isSignedIn: Boolean,
    accountAccess: AccountAccess,
    scope: CoroutineScope,
    context: Context,
    notificationsViewModel: NotificationsViewModel,
    entry: NavBackStackEntry,
) {
    // Arguments are decoded from the entry each composition, so page and openDrawer always reflect
    // this entry's route.
    // MainRoute opens the shell on its home page.
    val route = if (entry.destination.hasRoute<MainRoute>()) MainDestinationRoute(MainRoutes.HOME) else entry.toRoute<MainDestinationRoute>()
    val page = route.page
    // The drawer opens automatically only once per back stack entry.
    val autoOpenDrawer = route.openDrawer && entry.savedStateHandle.get<Boolean>("drawer_consumed") != true
    // The flag is written into this entry's saved state, so it is still set when the user comes
    // back to the entry. Example: openDrawer true with no flag opens the drawer, and after this
    // runs, later compositions see the flag and keep the drawer closed.
    val onDrawerOpenHandled = remember(entry) {
        { entry.savedStateHandle["drawer_consumed"] = true }
    }
    // Back-to-home pops one entry from the root stack, not from any stack inside the shell.
    val onBackToHome: () -> Unit = remember(rootNavController) {
        { rootNavController.popBackStack() }
    }
    // Rebuilt when its inputs change: guests get the dialog, while a signed-in user is logged out
    // and sent to the login screen.
    val onLoginRequired: () -> Unit = remember(isSignedIn, accountAccess, scope, context, rootNavController) {
        {
            if (!isSignedIn) {
                accountAccess.requestLogin()
            } else {
                // logoutAndOpenLogin is suspending, so it runs in the caller's scope rather than
                // in the click handler.
                scope.launch { logoutAndOpenLogin(context, rootNavController) }
            }
        }
    }

    // The shell's category, service, ticket and order callbacks all push onto the root controller,
    // so those pages open above the shell rather than inside it.
    MainAppShell(
        viewModel = notificationsViewModel,
        initialPage = page,
        autoOpenDrawer = autoOpenDrawer,
        onDrawerOpenHandled = onDrawerOpenHandled,
        onBackToHome = onBackToHome,
        darkMode = darkMode,
        onThemeChange = onThemeChange,
        onLoginRequired = onLoginRequired,
        homeViewModel = homeViewModel,
        onForgotPassword = {
            rootNavController.navigate(ForgotPasswordRoute)
        },
        onOpenCategory = { categoryId ->
            rootNavController.navigate(CategoryRoute(categoryId)) {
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
        onSearchQuery = { query -> onSearchQuery(isSignedIn, accountAccess, rootNavController, query) },
    )
}
