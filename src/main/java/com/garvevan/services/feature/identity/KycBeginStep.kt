/*
 * Starts verification by asking the model to open a draft.
 */
package com.garvevan.services.feature.identity

internal class KycBeginStep(
    private val model: KycViewModel
) {
    suspend fun run() {
        model.openDraft()
    }
}
