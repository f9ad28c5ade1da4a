/*
 * Provides AccountAccess to Compose, defaulting to signed out with a no-op login.
 */
package com.garvevan.services.feature.auth

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAccountAccess = staticCompositionLocalOf { AccountAccess(signedIn = false, requestLogin = {}) }
