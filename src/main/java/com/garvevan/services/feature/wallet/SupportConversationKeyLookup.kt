/*
 * Adapts a per-item key function into an index lookup over given JSON items.
 */
package com.garvevan.services.feature.wallet

import org.json.JSONObject

class SupportConversationKeyLookup(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
