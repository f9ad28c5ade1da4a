/*
 * Suspending loader returning the view model's image string for a message under the selected
 * ticket's reference.
 */
package com.garvevan.services.feature.wallet

import org.json.JSONObject

internal class SupportImageLoader(
    private val vm: SupportCenterViewModel,
    private val selected: JSONObject
) : suspend (Long) -> String {
    override suspend fun invoke(messageId: Long): String =
        vm.image(selected.optString("reference"), messageId)
}
