/*
 * Builds a single API client from the application context and hands that same instance to the
 * auth, catalog, orders and wallet repositories, so all four share it.
 */
package com.garvevan.services.data.repository

import android.content.Context
import com.garvevan.services.core.network.S7SHApiClient

class S7SHRepositories(context: Context) {
    private val appContext = context.applicationContext
    private val api = S7SHApiClient(appContext)

    val auth = S7SHAuthRepository(appContext, api)
    val catalog = S7SHCatalogRepository(appContext, api)
    val orders = S7SHOrdersRepository(appContext, api)
    val wallet = S7SHWalletRepository(appContext, api)
}
