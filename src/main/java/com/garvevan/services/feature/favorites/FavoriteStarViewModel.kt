/*
 * Holds the set of favorited ids that star toggles read. It is filled once at creation from
 * repository.favorites() and then changed locally after each favorite or unfavorite call succeeds.
 * A failed first load leaves the set empty.
 */
package com.garvevan.services.feature.favorites

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHExperienceRepository
import kotlinx.coroutines.launch

class FavoriteStarViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = S7SHExperienceRepository(app)
    /**
     * Compose state that is replaced by a new set on each change instead of being mutated, so
     * every assignment notifies readers.
     */
    var ids by mutableStateOf(setOf<Long>())
        private set

    init {
        viewModelScope.launch {
            runCatching { repository.favorites() }.onSuccess { array ->
                ids = (0 until array.length()).map { array.getJSONObject(it).optLong("id") }.toSet()
            }
        }
    }

    fun toggle(id: Long) {
        viewModelScope.launch {
            runCatching {
                if (id in ids) {
                    // The local set changes only after the call returns; if it throws, the failure
                    // is dropped and ids stays unchanged.
                    repository.unfavorite(id); ids = ids - id
                } else {
                    // As in the other branch, id is added only after favorite returns without
                    // throwing.
                    repository.favorite(id); ids = ids + id
                }
            }
        }
    }
}
