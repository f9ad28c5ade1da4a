/*
 * Suspending loader returning the view model's PDF string for a message under the selected
 * ticket's reference.
 */
package com.garvevan.services.feature.wallet

import org.json.JSONObject

internal class SupportPdfLoader(
    private val vm: SupportCenterViewModel,
    private val selected: JSONObject
) : suspend (Long) -> String {
    override suspend fun invoke(messageId: Long): String =
        vm.pdf(selected.optString("reference"), messageId)
}
