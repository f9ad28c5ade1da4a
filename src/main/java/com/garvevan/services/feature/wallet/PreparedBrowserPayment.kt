/*
 * Immutable holder for a payment's method, amount, currency, net USD value, name and sandbox flag.
 */
package com.garvevan.services.feature.wallet

data class PreparedBrowserPayment(
    val methodId: Int,
    val amount: String,
    val currency: String,
    val netUsd: String,
    val methodName: String,
    val sandbox: Boolean
)
