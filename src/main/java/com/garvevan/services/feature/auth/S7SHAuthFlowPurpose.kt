/*
 * Names which auth flow, if any, the store is running.
 */
package com.garvevan.services.feature.auth

internal enum class S7SHAuthFlowPurpose {
    NONE,
    REGISTRATION_VERIFICATION,
    PASSWORD_RESET
}
