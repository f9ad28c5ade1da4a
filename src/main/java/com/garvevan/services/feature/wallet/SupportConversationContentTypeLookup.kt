/*
 * Adapts a per-item content-type function into an index lookup over a fixed list of JSON items.
 */
package com.garvevan.services.feature.wallet

import org.json.JSONObject

class SupportConversationContentTypeLookup(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
