/*
 * Loads the legal documents the user has not yet accepted and exposes them through a StateFlow for
 * a gate screen. refresh runs once on construction: it fetches the status, keeps the unaccepted
 * items, publishes them, then fetches each item's page and publishes the full state. accept sends
 * the slug and version of each item from the last refresh and resets the state on success.
 */
package com.garvevan.services.feature.appguard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.data.repository.S7SHExperienceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class LegalGateViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = S7SHExperienceRepository(app)
    private val mutable = MutableStateFlow(LegalGateState())
    val state: StateFlow<LegalGateState> = mutable.asStateFlow()
    init { refresh() }
    fun refresh() {
        viewModelScope.launch {
            try {
                val status = repository.legalStatus(); val items = status.optJSONArray("items") ?: org.json.JSONArray()
                // An item without an accepted key counts as unaccepted because optBoolean defaults
                // to false; for example, three items with one accepted leaves two.
                val parsed = (0 until items.length()).map { items.getJSONObject(it) }.filter { !it.optBoolean("accepted") }
                // Publishing before the pages load lets the screen know a gate is required while
                // loading is still in progress.
                mutable.value = mutable.value.copy(items = parsed, required = parsed.isNotEmpty())
                val pages = parsed.map {
                    // The account-policy slug is fetched unauthenticated, and its text is copied
                    // into content under a fixed title so it has the same shape as the other
                    // pages; a missing data object throws and lands in the catch.
                    if (it.optString("slug") == "account-policy") S7SHApiClient(getApplication()).get("account-policy", authenticated = false).getJSONObject("data").apply {
                        put("title", "سياسة الحساب والموافقات"); put("content", optString("text"))
                    } else repository.legalPage(it.optString("slug"))
                }
                // Positional order is loading, required, items, pages.
                mutable.value = LegalGateState(false, parsed.isNotEmpty(), parsed, pages)
            } catch (_: Exception) { mutable.value = mutable.value.copy(loading = false, error = "تعذر تحميل تحديثات السياسة. أعد المحاولة.") }
        }
    }
    /**
     * Acceptance covers only the items held in state, so calling this before refresh finishes can
     * send an empty list.
     */
    fun accept() {
        viewModelScope.launch {
            mutable.value = mutable.value.copy(accepting = true, error = null)
            val refs = JSONArray(mutable.value.items.map { JSONObject().put("slug", it.optString("slug")).put("version", it.optString("version")) })
            // On success the whole state is replaced by constructor defaults with loading false,
            // so the accepted items and pages are dropped.
            runCatching { repository.acceptLegal(refs) }.onSuccess { mutable.value = LegalGateState(loading = false) }
                .onFailure { mutable.value = mutable.value.copy(accepting = false, error = it.message) }
        }
    }
}
