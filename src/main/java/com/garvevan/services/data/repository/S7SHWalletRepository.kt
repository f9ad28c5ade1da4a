/*
 * Reads the wallet and its transaction list through authenticated API calls, unwrapping each
 * response's data field before passing it to the shared parsers.
 */
package com.garvevan.services.data.repository

import android.content.Context
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.data.remote.S7SHApiParsers
import com.garvevan.services.data.remote.S7SHRemoteWallet
import com.garvevan.services.data.remote.S7SHRemoteWalletTransaction

class S7SHWalletRepository(
    context: Context,
    private val api: S7SHApiClient = S7SHApiClient(context.applicationContext)
) {
    suspend fun wallet(): S7SHRemoteWallet {
        // getJSONObject throws when data is missing or not an object, so a malformed wallet
        // response fails here before parsing.
        val payload = api.get("wallet", authenticated = true).getJSONObject("data")
        return S7SHApiParsers.wallet(payload)
    }

    suspend fun transactions(): List<S7SHRemoteWalletTransaction> {
        val payload = api.get("wallet/transactions", authenticated = true)
        // optJSONArray returns null when data is missing or not an array, so that case reaches the
        // parser instead of throwing here.
        return S7SHApiParsers.walletTransactions(payload.optJSONArray("data"))
    }
}
