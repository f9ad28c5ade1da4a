/*
 * Polls verification progress by rereading the status once per run.
 */
package com.garvevan.services.feature.identity

internal class KycPollStep(
    private val model: KycViewModel
) {
    suspend fun run() {
        model.readStatus()
    }
}
