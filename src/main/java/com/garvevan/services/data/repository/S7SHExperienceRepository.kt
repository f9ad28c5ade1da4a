/*
 * Wraps an S7SHApiClient with one suspend call per account-area endpoint: orders, wallet reports,
 * favorites, runtime settings, legal consent and pages, and account deletion. Most methods unwrap
 * the response's "data" field. List results fall back to an empty JSONArray when "data" is absent,
 * while object results use getJSONObject, which throws JSONException in that case. requestDeletion
 * and cancelDeletion return the whole response instead.
 */
package com.garvevan.services.data.repository

import android.content.Context
import com.garvevan.services.core.network.S7SHApiClient
import org.json.JSONArray
import org.json.JSONObject

class S7SHExperienceRepository(context: Context) {
    /**
     * The client gets the application context rather than the one passed in.
     */
    private val api = S7SHApiClient(context.applicationContext)

    /**
     * Fetches a filtered list of orders.
     * @param query Search text; a blank query is not sent.
     * @param group Order group filter.
     * @param from Optional value sent as the `from` filter.
     */
    suspend fun orders(query: String, group: String, from: String? = null): JSONArray {
        val params = mapOf(
            "q" to query.takeIf { it.isNotBlank() },
            "group" to group,
            "from" to from
        )
        // optJSONArray yields null when "data" is missing or not an array, so callers get an empty
        // array rather than an error.
        return api.get("orders", params, authenticated = true).optJSONArray("data") ?: JSONArray()
    }

    suspend fun walletReports(): JSONObject =
        api.get("wallet/reports", authenticated = true).getJSONObject("data")

    suspend fun favorites(): JSONArray =
        api.get("favorites", authenticated = true).optJSONArray("data") ?: JSONArray()

    suspend fun favorite(serviceId: Long): JSONObject =
        api.post("favorites/$serviceId", authenticated = true).getJSONObject("data")

    suspend fun unfavorite(serviceId: Long) {
        api.delete("favorites/$serviceId", authenticated = true)
    }

    /**
     * No authenticated argument is passed here or in legalPage, unlike the account-bound calls.
     */
    suspend fun runtime(): JSONObject = api.get("app/runtime").getJSONObject("data")
    
    suspend fun legalStatus(): JSONObject = api.get("legal/consent-status", authenticated = true).getJSONObject("data")
    suspend fun acceptLegal(items: JSONArray) {
        // Acceptance is always flagged true; the caller only chooses which items are sent.
        val body = JSONObject().put("accepted", true).put("items", items)
        api.post("legal/accept", body, authenticated = true)
    }
    
    suspend fun legalPage(slug: String): JSONObject =
        api.get("content/legal/$slug").getJSONObject("data")

    suspend fun deletionStatus(): JSONObject = api.get("account/deletion", authenticated = true).getJSONObject("data")
    suspend fun requestDeletion(password: String, reason: String): JSONObject {
        // confirm_immediate is always sent as true alongside the password and reason.
        val body = JSONObject().put("password", password).put("reason", reason).put("confirm_immediate", true)
        // Unlike deletionStatus, this returns the full response object without extracting "data".
        return api.post("account/deletion", body, authenticated = true)
    }
    suspend fun cancelDeletion(): JSONObject = api.post("account/deletion/cancel", authenticated = true)
}
