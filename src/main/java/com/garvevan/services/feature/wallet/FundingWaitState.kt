/*
 * Classifies funding status strings as submitted or terminal, and decides whether a wait may stop
 * given whether a receipt exists.
 */
package com.garvevan.services.feature.wallet

/** Decides when a funding wait can stop. */
internal object FundingWaitState {
    fun submitted(status: String): Boolean = status in setOf(
        "checking", "review", "awaiting_confirmation",
        "credited", "refunded", "rejected", "duplicate", "expired",
    )

    fun terminal(status: String): Boolean = status in setOf(
        "credited", "refunded", "rejected", "duplicate", "cancelled", "expired",
    )

    /**
     * For example, "credited" without a receipt keeps waiting, while "rejected" is ready either
     * way.
     */
    fun ready(status: String, hasReceipt: Boolean): Boolean =
        terminal(status) && (status != "credited" || hasReceipt)
}
