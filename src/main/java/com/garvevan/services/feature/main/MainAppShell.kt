/*
 * Hosts the main app: a navigation drawer, a top header, a bottom bar and a NavHost that shows one
 * page at a time. mainDestinations is the single list behind all of them. The drawer lists every
 * entry, the bottom bar only the five flagged ones, and open() and the legal pages look routes and
 * titles up in it. Every drawer, bottom-bar and header move goes through navigateForward, which
 * sends a guest to login for guarded routes and otherwise keeps home under a single page. The
 * graph starts at initialPage and adds a placeholder route when that page is not a known
 * destination.
 */
package com.garvevan.services.feature.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garvevan.services.feature.account.AccountManagementScreen
import com.garvevan.services.feature.auth.AccountAccess
import com.garvevan.services.feature.auth.GuestNavigationPolicy
import com.garvevan.services.feature.auth.LocalAccountAccess
import com.garvevan.services.feature.favorites.FavoritesScreen
import com.garvevan.services.feature.history.PurchaseHistoryScreen
import com.garvevan.services.feature.identity.KycScreen
import com.garvevan.services.feature.home.HomeScreen
import com.garvevan.services.feature.home.HomeViewModel
import com.garvevan.services.feature.legal.LegalPageScreen
import com.garvevan.services.feature.notifications.NotificationsScreen
import com.garvevan.services.feature.notifications.NotificationsViewModel
import com.garvevan.services.feature.orders.OrdersScreen
import com.garvevan.services.feature.profile.ProfileScreen
import com.garvevan.services.feature.search.GlobalSearchScreen
import com.garvevan.services.feature.wallet.SupportContactsScreen
import com.garvevan.services.feature.wallet.WalletScreen
import com.garvevan.services.ui.components.AppBrandHeader
import com.garvevan.services.ui.components.AppHeaderActions
import com.garvevan.services.ui.components.AppUpdateButton
import com.garvevan.services.ui.components.DrawerVideoCard
import com.garvevan.services.ui.components.FitDrawerContent
import com.garvevan.services.ui.components.S7SHThemeButton
import kotlinx.coroutines.launch

/** The identity pages of the shell: the simple check (SimpleIdentityScreen) and the full KYC (KycScreen). */
internal const val IDENTITY_PAGE = "main_identity"
internal const val KYC_PAGE = "main_kyc"

/**
 * Order here is the drawer's order and, among the flagged entries, the bottom bar's order. Every
 * route listed has a composable in the NavHost, and lookups take the first entry with a matching
 * route.
 */
internal val mainDestinations = listOf(
    MainDestination(MainRoutes.HOME, "الرئيسية", Icons.Outlined.Home, showInBottomBar = true),
    MainDestination(MainRoutes.ORDERS, "طلباتي", Icons.Outlined.Receipt, showInBottomBar = true),
    MainDestination(MainRoutes.WALLET, "المحفظة", Icons.Outlined.AccountBalanceWallet, showInBottomBar = true),
    MainDestination(MainRoutes.FAVORITES, "المفضلة", Icons.Outlined.FavoriteBorder, showInBottomBar = true),
    MainDestination(MainRoutes.PROFILE, "حسابي", Icons.Outlined.AccountCircle, showInBottomBar = true),
    MainDestination(MainRoutes.SEARCH, "البحث", Icons.Outlined.Search),
    MainDestination(MainRoutes.NOTIFICATIONS, "الإشعارات", Icons.Outlined.NotificationsNone),
    MainDestination(MainRoutes.PURCHASES, "سجل المشتريات", Icons.Outlined.History),
    MainDestination(MainRoutes.WALLET_REPORTS, "تقارير المحفظة", Icons.Outlined.Assessment),
    MainDestination(IDENTITY_PAGE, "توثيق الهوية", Icons.Outlined.VerifiedUser),
    MainDestination(KYC_PAGE, "التحقق المتقدم", Icons.Outlined.Fingerprint),
    MainDestination(MainRoutes.SUPPORT, "الدعم الفني", Icons.Outlined.SupportAgent),
    MainDestination(MainRoutes.ACCOUNT_MANAGEMENT, "إدارة الحساب", Icons.Outlined.ManageAccounts),
    MainDestination(MainRoutes.TERMS, "الشروط والأحكام", Icons.Outlined.Description),
    MainDestination(MainRoutes.PRIVACY, "سياسة الخصوصية", Icons.Outlined.Policy),
    MainDestination(MainRoutes.REFUND, "سياسة الاسترداد", Icons.Outlined.Undo),
    MainDestination(MainRoutes.ACCEPTABLE_USE, "الاستخدام المقبول", Icons.Outlined.Badge),
    MainDestination(MainRoutes.PAYMENTS_POLICY, "سياسة المدفوعات", Icons.Outlined.Payments),
    MainDestination(MainRoutes.ABOUT, "من نحن", Icons.Outlined.Info),
)

// The legal pages and the slug each one loads.
private val legalPages = mapOf(
    MainRoutes.TERMS to "terms",
    MainRoutes.PRIVACY to "privacy",
    MainRoutes.REFUND to "refund",
    MainRoutes.ACCEPTABLE_USE to "acceptable-use",
    MainRoutes.PAYMENTS_POLICY to "payments-policy",
    MainRoutes.ABOUT to "about",
)

// A guest is asked to log in for a guarded page; any other page opens once, over home.
private fun navigateForward(
    isGuestSession: Boolean,
    access: AccountAccess,
    currentRoute: String?,
    mainNavController: NavHostController,
    item: MainDestination,
) {
    // The guest check comes first, so a guest tapping a guarded page asks for login even if that
    // page is already current.
    if (isGuestSession && GuestNavigationPolicy.requiresLogin(item.route)) {
        access.requestLogin()
    } else if (currentRoute != item.route) {
        // Pops back to home, saving the popped pages' state, before pushing the target. The stack
        // holds home plus one page. Example: Home, Wallet, then Orders leaves Home, Orders, and
        // going back to Wallet restores its saved state.
        mainNavController.navigate(item.route) {
            popUpTo(MainRoutes.HOME) { saveState = true }
            // launchSingleTop avoids a second copy of a page already on top.
            launchSingleTop = true
            restoreState = true
        }
    }
}

/**
 * The signed-in or guest app: header, drawer, bottom bar and one page of MainRoutes at a time.
 */
@Composable
fun MainAppShell(
    viewModel: NotificationsViewModel,
    initialPage: String,
    autoOpenDrawer: Boolean,
    onDrawerOpenHandled: () -> Unit,
    onBackToHome: () -> Unit,
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    onLoginRequired: () -> Unit,
    homeViewModel: HomeViewModel,
    onForgotPassword: () -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenService: (String, String) -> Unit,
    onOpenSupportTicket: (String) -> Unit,
    onOpenOrderDetails: (String) -> Unit,
    onSearchQuery: (String) -> Unit,
) {
    val access = LocalAccountAccess.current
    // Recomputed on every recomposition, so signing in or out changes the guard at once.
    val guest = !access.signedIn
    val mainNavController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Observing the back stack recomposes the shell on every navigation, which keeps the selected
    // items and the header's home flag current.
    val currentEntry by mainNavController.currentBackStackEntryAsState()
    // Null until the graph has a current entry, which matches no item.
    val currentRoute = currentEntry?.destination?.route
    val notifications by viewModel.uiState.collectAsState()
    // A route not in mainDestinations is ignored silently; a known one passes through the same
    // guest check as the drawer.
    val open: (String) -> Unit = { route ->
        mainDestinations.firstOrNull { it.route == route }?.let { navigateForward(guest, access, currentRoute, mainNavController, it) }
    }
    // When nothing is left to pop on this controller, back leaves the shell through onBackToHome.
    val back: () -> Unit = { if (!mainNavController.popBackStack()) onBackToHome() }

    // Keyed on the flag, so it reruns each time the caller sets it. onDrawerOpenHandled is called
    // only after openDrawer returns, letting the caller reset the flag.
    LaunchedEffect(autoOpenDrawer) {
        if (autoOpenDrawer) {
            openDrawer(drawerState)
            onDrawerOpenHandled()
        }
    }
    // Runs for as long as this homeViewModel is the one passed; a different instance restarts it
    // and leaving the shell cancels it.
    LaunchedEffect(homeViewModel) { refreshHomePeriodically(homeViewModel) }
    // Only intercepts back while the drawer is open, so back closes the drawer before it pops any
    // page.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                FitDrawerContent {
                    Column(Modifier.padding(vertical = 12.dp)) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            S7SHThemeButton(darkMode, onThemeChange)
                            ComposableSingletonsMainAppShellKt.drawerHeaderSpacer()
                            AppUpdateButton()
                        }
                        // The drawer lists every destination, including the five also in the
                        // bottom bar.
                        mainDestinations.forEach { item ->
                            NavigationDrawerItem(
                                label = { Text(item.title) },
                                icon = { Icon(item.icon, null) },
                                selected = currentRoute == item.route,
                                onClick = {
                                    scope.launch {
                                        // Launched in the shell's scope, it gets the drawer state,
                                        // the item, the guard inputs and navigateForward, with
                                        // currentRoute as it was at this composition.
                                        closeDrawerThenNavigate(drawerState, item, guest, access, currentRoute, mainNavController, ::navigateForward)
                                    }
                                },
                                modifier = Modifier.padding(horizontal = 12.dp),
                            )
                        }
                        DrawerVideoCard()
                    }
                }
            }
        },
    ) {
        // The header's notification and search actions go through open(), so they share the guest
        // check and the single-page stack.
        Scaffold(
            topBar = {
                AppBrandHeader(
                    AppHeaderActions(
                        menu = { scope.launch { openDrawer(drawerState) } },
                        unread = notifications.unreadCount,
                        notifications = { open(MainRoutes.NOTIFICATIONS) },
                        search = { open(MainRoutes.SEARCH) },
                        shake = notifications.shakeBell,
                    ),
                    statusPadding = false,
                    home = currentRoute == MainRoutes.HOME,
                )
            },
            bottomBar = {
                NavigationBar {
                    // Bottom-bar taps navigate directly and leave the drawer as it is.
                    mainDestinations.filter { it.showInBottomBar }.forEach { item ->
                        NavigationBarItem(
                            selected = currentRoute == item.route,
                            onClick = { navigateForward(guest, access, currentRoute, mainNavController, item) },
                            icon = { Icon(item.icon, item.title) },
                            label = { Text(item.title) },
                        )
                    }
                }
            },
        ) { padding ->
            NavHost(
                navController = mainNavController,
                startDestination = initialPage,
                modifier = Modifier.padding(padding).fillMaxSize(),
            ) {
                // Home uses the view model passed in, the same one the periodic refresh above
                // keeps updating.
                composable(MainRoutes.HOME) {
                    HomeScreen(viewModel = homeViewModel, onOpenCategory = onOpenCategory, onOpenService = onOpenService)
                }
                composable(MainRoutes.SEARCH) {
                    Column(Modifier.fillMaxSize()) {
                        // Closing search pops it, or leaves the shell when search is the only
                        // page.
                        TextButton(onClick = back, content = ComposableSingletonsMainAppShellKt.closeSearchLabel)
                        // A category pick with a null or blank service opens the category,
                        // otherwise the service.
                        GlobalSearchScreen(
                            onOpenQuery = onSearchQuery,
                            onOpenSuggestion = onOpenCategory,
                            onOpenCategory = { category, service ->
                                if (service.isNullOrBlank()) onOpenCategory(category) else onOpenService(category, service)
                            },
                        )
                    }
                }
                composable(MainRoutes.FAVORITES) { FavoritesScreen(onOpenService = onOpenService) }
                composable(MainRoutes.ORDERS) { OrdersScreen(onOrderClick = onOpenOrderDetails) }
                // The wallet's identity link goes through open(), so it gets the guest check and
                // the popUpTo home.
                composable(MainRoutes.WALLET) { WalletScreen(onVerifyIdentity = { open(IDENTITY_PAGE) }, onOpenSupport = { open(MainRoutes.SUPPORT) }) }
                composable(MainRoutes.PROFILE) {
                    ProfileScreen(
                        onOpenAccountManagement = { open(MainRoutes.ACCOUNT_MANAGEMENT) },
                        onLoggedOut = onLoginRequired,
                        onForgotPassword = onForgotPassword,
                    )
                }
                composable(MainRoutes.NOTIFICATIONS) {
                    // Order and support types need a target, and a null one does nothing; wallet
                    // and payment types always open the wallet; any other type is ignored.
                    NotificationsScreen(viewModel = viewModel, onOpenNotification = { type, target ->
                        when (type) {
                            "order" -> target?.let(onOpenOrderDetails)
                            "support", "support_ticket" -> target?.let(onOpenSupportTicket)
                            "wallet", "wallet_transaction", "payment", "payment_request" -> open(MainRoutes.WALLET)
                        }
                    })
                }
                // A deleted account is handled like a logout, through onLoginRequired.
                composable(MainRoutes.ACCOUNT_MANAGEMENT) { AccountManagementScreen(onDeleted = onLoginRequired) }
                composable(MainRoutes.PURCHASES) { PurchaseHistoryScreen(onOpenOrder = onOpenOrderDetails) }
                composable(MainRoutes.WALLET_REPORTS, content = ComposableSingletonsMainAppShellKt.walletReportsPage)
                composable(IDENTITY_PAGE, content = ComposableSingletonsMainAppShellKt.identityPage)
                composable(KYC_PAGE) { KycScreen(onBack = back) }
                // This identity link pushes IDENTITY_PAGE directly, skipping navigateForward's
                // guest check and popUpTo, so back returns to support.
                composable(MainRoutes.SUPPORT) { SupportContactsScreen(onBack = back, onVerifyIdentity = { mainNavController.navigate(IDENTITY_PAGE) }, onOpenTicket = onOpenSupportTicket) }
                // Each legal route gets its slug from legalPages and its title from its
                // mainDestinations entry; first() throws if a legal route had no entry there.
                legalPages.forEach { (route, slug) ->
                    composable(route) {
                        LegalPageScreen(slug, mainDestinations.first { it.route == route }.title, onBack = back)
                    }
                }
                // A page this shell doesn't have (an older link) shows the placeholder.
                if (mainDestinations.none { it.route == initialPage }) {
                    // A NavHost's start destination must exist in the graph. Registering
                    // initialPage itself lets an unknown start page open on the placeholder
                    // instead of failing.
                    composable(initialPage) {
                        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                            ComposableSingletonsMainAppShellKt.pagePlaceholder()
                        }
                    }
                }
            }
        }
    }
}
