/*
 * Chooses an AppUpdateDecision from version codes, and any unusable input or a non-https link
 * gives UNAVAILABLE.
 */
package com.garvevan.services.feature.appguard

object AppUpdatePolicy {
    fun decide(
        installedCode: Long,
        latestCode: Long,
        releaseReady: Boolean,
        url: String
    ): AppUpdateDecision {
        val trustedPackageLocation = url.startsWith("https://")
        if (!releaseReady || installedCode <= 0L || latestCode <= 0L || !trustedPackageLocation) {
            return AppUpdateDecision.UNAVAILABLE
        }
        // For example, installed 5 and latest 5 gives CURRENT, while latest 6 gives AVAILABLE.
        return if (latestCode > installedCode) {
            AppUpdateDecision.AVAILABLE
        } else {
            AppUpdateDecision.CURRENT
        }
    }
}
