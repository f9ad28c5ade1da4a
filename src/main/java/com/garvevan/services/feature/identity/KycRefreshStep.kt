/*
 * Rereads status, then may open a draft.
 */
package com.garvevan.services.feature.identity

internal class KycRefreshStep(
    private val model: KycViewModel
) {
    suspend fun run() {
        model.readStatus()
        // All four checks must pass; a schema without "enabled" blocks the draft.
        if (model.state.value.request == null && model.state.value.level != 2 && !model.state.value.setupRequired && model.state.value.schema.optBoolean("enabled", false)) model.openDraft()
    }
}
