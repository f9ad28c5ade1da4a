/*
 * Loads a legal page by slug from the API and exposes the result as Compose state. A load resets
 * the state to loading, cancels the previous request, and then fills the fields from the
 * response's data object or stores an error message. Retry clears the remembered slug to force a
 * reload.
 */
package com.garvevan.services.feature.legal

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiClient
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LegalPageViewModel(app: Application) : AndroidViewModel(app) {
    private val api = S7SHApiClient(app)
    private var loadedSlug: String? = null
    private var loadJob: Job? = null
    var state by mutableStateOf(LegalPageUiState())
        private set

    fun load(slug: String) {
        // A repeat call is skipped only when the same slug already has non-blank content, so a
        // failed or empty page reloads.
        if (loadedSlug == slug && state.content.isNotBlank()) return
        loadedSlug = slug
        state = LegalPageUiState(loading = true)
        // An earlier slug's or try's request still running is cancelled, so it cannot finish last
        // and replace this page.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // The slug is URL-encoded, so reserved characters such as '/' cannot add extra
                // path segments.
                val response = api.get("content/legal/${URLEncoder.encode(slug, "UTF-8")}", authenticated = false)
                val data = response.getJSONObject("data")
                state = LegalPageUiState(
                    loading = false,
                    title = data.optString("title"),
                    summary = data.optString("summary"),
                    content = data.optString("content"),
                    version = data.optString("version"),
                    updatedAt = data.optString("updated_at"),
                    error = ""
                )
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a superseded request ends quietly instead of being
                // shown as a failure.
                throw cancelled
            } catch (failure: Exception) {
                state = LegalPageUiState(loading = false, error = failure.message ?: "تعذر تحميل الصفحة.")
            }
        }
    }

    fun retry(slug: String) {
        loadedSlug = null
        load(slug)
    }
}
