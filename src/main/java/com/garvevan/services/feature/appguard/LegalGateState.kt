/*
 * Immutable legal gate state whose defaults mean loading, nothing required, no JSON items or
 * pages, and no error.
 */
package com.garvevan.services.feature.appguard

import org.json.JSONObject

data class LegalGateState(
	val loading: Boolean = true,
	val required: Boolean = false,
	val items: List<JSONObject> = emptyList(),
	val pages: List<JSONObject> = emptyList(),
	val accepting: Boolean = false,
	val error: String? = null
)
