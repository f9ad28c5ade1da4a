/*
 * Immutable snapshot of available, held and total amounts per currency; count may be null.
 */
package com.garvevan.services.feature.wallet

data class WalletSummary(
    val currency: String,
    val available: Long,
    val held: Long,
    val total: Long,
    val count: Int?
)
