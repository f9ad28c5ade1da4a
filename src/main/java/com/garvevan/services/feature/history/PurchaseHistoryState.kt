/*
 * Screen state: by default it is loading, in the accepted group, with no items and no error.
 */
package com.garvevan.services.feature.history

import org.json.JSONObject

data class PurchaseHistoryState(
    val loading: Boolean = true,
    val query: String = "",
    val group: String = "accepted",
    val period: Int = 0,
    val items: List<JSONObject> = emptyList(),
    val error: String? = null,
)
