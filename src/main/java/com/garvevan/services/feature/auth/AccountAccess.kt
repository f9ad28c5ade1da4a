package com.garvevan.services.feature.auth

/**
 * Holds whether a user is signed in and a callback that requests login.
 */
data class AccountAccess(val signedIn: Boolean, val requestLogin: () -> Unit)
