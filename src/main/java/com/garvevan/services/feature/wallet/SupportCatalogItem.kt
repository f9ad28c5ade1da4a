/*
 * Renders one lazy-list row as an outlined button holding the icon built from a message's catalog
 * object.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SupportCatalogItem(private val items: List<JSONObject>, private val catalogMessageId: MutableState<Long>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
            val msg = items[index]
            // Tapping records the message id in shared state; a missing id becomes 0 through
            // optLong.
            OutlinedButton({ catalogMessageId.value = msg.optLong("id") }) { with(SupportConversationIcon(msg.optJSONObject("catalog"))) { invoke() } }
    }
}
