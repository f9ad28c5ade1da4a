/*
 * Holds one remote user account record: verification flags, account status, timestamps kept as
 * strings, and an optional nested wallet.
 */
package com.garvevan.services.data.remote

/**
 * Only registrationAccessAllowed, identityVerified and createdAt have defaults, so every other
 * property must be passed when constructing one.
 */
data class S7SHRemoteUser(
    val registrationAccessAllowed: Boolean? = null,
    val identityVerified: Boolean = false,
    val id: Long,
    val customerNumber: Long?,
    val name: String,
    val email: String,
    val phone: String?,
    val phoneCountryIso: String?,
    val registrationMethod: String?,
    val accountStatus: String,
    val emailVerified: Boolean,
    val emailVerifiedAt: String?,
    val phoneVerified: Boolean,
    val isActive: Boolean,
    val mustChangePassword: Boolean,
    val termsAcceptedAt: String?,
    val lastLoginAt: String?,
    val wallet: S7SHRemoteWallet?,
    val createdAt: String? = null
)
