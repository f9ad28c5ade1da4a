/*
 * Groups wallet summary, entries, paging and status into one immutable value; every field has a
 * default, so WalletUi() builds a starting state.
 */
package com.garvevan.services.feature.wallet

import org.json.JSONObject

data class WalletUi(
    val summary: WalletSummary? = null,
    val entries: List<WalletEntry> = emptyList(),
    val type: String = "",
    val page: Int = 0,
    val more: Boolean = false,
    val busy: Boolean = false,
    val error: String = "",
    val detail: JSONObject? = null
)
