/*
 * Fetches the order-experience response through an authenticated API call, takes its data object
 * and returns what the parser builds from it.
 */
package com.garvevan.services.data.repository

import android.content.Context
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.data.remote.S7SHOrderExperienceParser
import com.garvevan.services.data.remote.S7SHRemoteOrderExperience

class S7SHOrderExperienceRepository(
    context: Context,
    private val api: S7SHApiClient = S7SHApiClient(context.applicationContext)
) {
    suspend fun get(): S7SHRemoteOrderExperience {
        val payload = api.get("order-experience", authenticated = true).getJSONObject("data")
        return S7SHOrderExperienceParser.parse(payload)
    }
}
