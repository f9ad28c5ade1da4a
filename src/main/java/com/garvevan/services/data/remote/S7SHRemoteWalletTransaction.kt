/*
 * Records one wallet entry by reference and type, with its amount and the available balance
 * afterward.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteWalletTransaction(
    val reference: String,
    val type: String,
    val typeLabel: String,
    val amountMinor: Long,
    val availableAfterMinor: Long,
    val reason: String?,
    val createdAt: String?
)
