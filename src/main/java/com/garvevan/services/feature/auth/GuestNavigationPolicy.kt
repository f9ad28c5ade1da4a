/*
 * Decides which page keys a guest may open; any key outside the fixed public set requires login.
 */
package com.garvevan.services.feature.auth

object GuestNavigationPolicy {
    private val publicPages = setOf(
        "main_home",
        "main_search",
        "main_privacy",
        "main_refund",
        "main_terms",
        "main_payments_policy",
        "main_acceptable_use",
        "main_about"
    )

    fun requiresLogin(page: String): Boolean = page !in publicPages
}
