/*
 * Forwards directly to the given AccountAccess's requestLogin, adding nothing.
 */
package com.garvevan.services.navigation

import com.garvevan.services.feature.auth.AccountAccess

private fun requestLogin10(accountAccess: AccountAccess) {
    accountAccess.requestLogin()
}
