package com.garvevan.services.feature.appguard

import org.json.JSONObject

/**
 * Starts out loading with no data until a runtime fetch succeeds.
 */
data class RuntimeState(val loading: Boolean = true, val data: JSONObject? = null)
