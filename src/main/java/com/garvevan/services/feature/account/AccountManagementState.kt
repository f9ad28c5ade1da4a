/*
 * One immutable snapshot of the deletion screen: its JSON status plus flags.
 */
package com.garvevan.services.feature.account

import org.json.JSONObject

data class AccountManagementState(
    val loading: Boolean = true,
    val deletion: JSONObject? = null,
    val busy: Boolean = false,
    val deleted: Boolean = false,
    val error: String? = null,
)
