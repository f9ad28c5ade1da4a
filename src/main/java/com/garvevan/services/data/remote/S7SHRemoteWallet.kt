/*
 * Wallet balances held as Long amounts, tagged with a currency string.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteWallet(
    val currency: String,
    val availableBalanceMinor: Long,
    val heldBalanceMinor: Long,
    val totalBalanceMinor: Long
)
