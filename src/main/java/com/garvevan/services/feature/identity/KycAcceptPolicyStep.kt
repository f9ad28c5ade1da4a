/*
 * Sends consent data as an authenticated post, then reloads status.
 */
package com.garvevan.services.feature.identity

import org.json.JSONObject

internal class KycAcceptPolicyStep(
    private val model: KycViewModel,
    private val data: JSONObject
) {
    suspend fun run() {
        model.api.post("identity/account-consent", data, authenticated = true)
        model.readStatus()
        // Checked after readStatus, so a draft opens only when no request exists.
        if (model.state.value.request == null) model.openDraft()
    }
}
