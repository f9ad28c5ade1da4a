/*
 * Loads the full favorite objects into a StateFlow of FavoritesState and reloads after each
 * removal. refresh runs at construction, and a successful load replaces the whole state, which
 * clears any earlier error.
 */
package com.garvevan.services.feature.favorites

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHExperienceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FavoritesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = S7SHExperienceRepository(app)
    /**
     * Starts as loading with no items until the first refresh finishes.
     */
    private val _state = MutableStateFlow(FavoritesState())
    val state: StateFlow<FavoritesState> = _state.asStateFlow()
    init { refresh() }
    fun refresh() {
        viewModelScope.launch {
            runCatching {
                val array = repo.favorites()
                (0 until array.length()).map { i -> array.getJSONObject(i) }
            }.onSuccess { items ->
                _state.value = FavoritesState(loading=false, items=items)
            }.onFailure { e ->
                // keep the previously loaded items when the reload fails
                _state.value = _state.value.copy(loading=false, error=e.message)
            }
        }
    }
    /**
     * A failed unfavorite is swallowed and refresh still runs, so the list shows whatever
     * favorites() returns next.
     */
    fun remove(id:Long) {
        viewModelScope.launch {
            runCatching { repo.unfavorite(id) }
            // refresh launches its own coroutine, so this one ends before the reload completes.
            refresh()
        }
    }
}
