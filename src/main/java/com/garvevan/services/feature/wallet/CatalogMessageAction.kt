/*
 * Callback that writes the message's id into shared Compose state when invoked.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CatalogMessageAction(
    private val message: JSONObject,
    private val catalogMessageId: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // optLong gives 0 when the id key is missing or not numeric.
        catalogMessageId.value = message.optLong("id")
    }
}
