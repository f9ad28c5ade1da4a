/*
 * Keeps the search screen's state: a category list fetched at start and debounced results for the
 * typed query. Queries shorter than two characters clear the results. Longer ones wait 250 ms,
 * make sure categories are loaded, then call the repository search. Only a job whose query still
 * matches the latest one may write results, so late responses are dropped. retry forces a category
 * reload and reruns the last query.
 */
package com.garvevan.services.feature.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.data.remote.S7SHRemoteCategory
import com.garvevan.services.data.repository.S7SHCatalogRepository
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GlobalSearchViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHCatalogRepository(application)
    private val _state = MutableStateFlow(GlobalSearchApiState())
    val state: StateFlow<GlobalSearchApiState> = _state.asStateFlow()

    private var categoriesJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Holds the trimmed query, and completions compare against it so a search finishing after a
     * newer query was typed changes nothing.
     */
    private var latestQuery = ""

    init { loadCategories() }

    fun updateQuery(value: String) {
        // Cancelling the previous job makes the delay act as a debounce: typing "ab" then "abc"
        // within 250 ms runs only the "abc" search.
        val query = value.trim(); latestQuery = query; searchJob?.cancel()
        if (query.length < 2) {
            _state.value = _state.value.copy(results = emptyList(), isLoading = false, errorMessage = null)
            return
        }
        searchJob = viewModelScope.launch {
            // Debounce typing before querying.
            delay(250)
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            runCatching { ensureCategories(); repository.search(query) }
                .onSuccess { if (latestQuery == query) _state.value = _state.value.copy(results = it, isLoading = false, errorMessage = null) }
                .onFailure {
                    // Rethrowing lets a superseded job end quietly instead of writing an error
                    // into state.
                    if (it is CancellationException) throw it
                    if (latestQuery == query) _state.value = _state.value.copy(results = emptyList(), isLoading = false, errorMessage = userMessage(it, "تعذر البحث حالياً. أعد المحاولة."))
                }
        }
    }

    fun retry() { loadCategories(force = true); updateQuery(latestQuery) }

    private fun loadCategories(force: Boolean = false) {
        // Without force, a non-empty list is kept, while an empty one is fetched again.
        if (!force && _state.value.categories.isNotEmpty()) return
        categoriesJob?.cancel(); categoriesJob = viewModelScope.launch {
            runCatching { repository.categories().sortedWith(compareBy<S7SHRemoteCategory>({ it.displayOrder }).thenBy { it.name }) }
                .onSuccess { _state.value = _state.value.copy(categories = it) }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    /**
     * A failure here reaches the search's onFailure, so a category fetch error shows as a search
     * error.
     */
    private suspend fun ensureCategories() {
        if (_state.value.categories.isNotEmpty()) return
        val categories = repository.categories().sortedWith(compareBy<S7SHRemoteCategory>({ it.displayOrder }).thenBy { it.name })
        _state.value = _state.value.copy(categories = categories)
    }

    /**
     * Only a non-blank API exception message is shown, and any other failure gets the fallback.
     */
    private fun userMessage(throwable: Throwable, fallback: String): String =
        (throwable as? S7SHApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback
}
