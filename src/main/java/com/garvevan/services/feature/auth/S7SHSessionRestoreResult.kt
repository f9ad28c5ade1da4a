/*
 * Three launch destinations from session restore; only verification carries its destination.
 */
package com.garvevan.services.feature.auth

sealed interface S7SHSessionRestoreResult {
    data object Login : S7SHSessionRestoreResult
    data class VerifyRegistration(val destination: String) : S7SHSessionRestoreResult
    data object Main : S7SHSessionRestoreResult
}
