/*
 * Deletes the video index when no files are pending; otherwise saves a retry.
 */
package com.garvevan.services.feature.identity

internal class KycDiscardUploadStep(
    private val model: KycViewModel
) {
    suspend fun run() {
        if (model.pendingFiles.isEmpty()) model.videoIndex.delete() else model.saveVideoRetry()
    }
}
