/*
 * The three outcomes that AppUpdatePolicy.decide returns for an update check.
 */
package com.garvevan.services.feature.appguard

enum class AppUpdateDecision {
    AVAILABLE,
    CURRENT,
    UNAVAILABLE
}
