/*
 * Loads the home payload by calling GET "home", taking its "data" object and passing it to
 * S7SHHomeParser, which builds an S7SHRemoteHome.
 */
package com.garvevan.services.data.repository

import android.content.Context
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.data.remote.S7SHHomeParser
import com.garvevan.services.data.remote.S7SHRemoteHome

class S7SHHomeRepository(
    context: Context,
    private val api: S7SHApiClient = S7SHApiClient(context = context.applicationContext)
) {
    suspend fun home(): S7SHRemoteHome {
        val body = api.get(path = "home")
        return S7SHHomeParser.parse(body.getJSONObject("data"))
    }
}
