/*
 * Each run delegates straight to the model's saveVideoRetry.
 */
package com.garvevan.services.feature.identity

internal class KycVideoRetryStep(
    private val model: KycViewModel
) {
    suspend fun run() {
        model.saveVideoRetry()
    }
}
