/*
 * Holds the main shell's route strings as compile-time constants, so when branches and navigation
 * calls can share them.
 */
package com.garvevan.services.feature.main

object MainRoutes {
    /**
     * Every value carries the main_ prefix and each is distinct; two equal strings here would map
     * two destinations to one route.
     */
    const val HOME = "main_home"
    const val SEARCH = "main_search"
    const val FAVORITES = "main_favorites"
    const val ORDERS = "main_orders"
    const val WALLET = "main_wallet"
    const val PROFILE = "main_profile"
    const val NOTIFICATIONS = "main_notifications"
    const val ACCOUNT_MANAGEMENT = "main_account_management"
    const val PURCHASES = "main_purchases"
    const val WALLET_REPORTS = "main_wallet_reports"
    const val TERMS = "main_terms"
    const val PRIVACY = "main_privacy"
    const val ABOUT = "main_about"
    const val SUPPORT = "main_support"
    const val REFUND = "main_refund"
    const val ACCEPTABLE_USE = "main_acceptable_use"
    const val PAYMENTS_POLICY = "main_payments_policy"
}
