package com.garvevan.services.feature.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHExperienceRepository
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Purchase history filtered by a live search query, a group and a period in days (0 = all time).
 */
class PurchaseHistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHExperienceRepository(application)
    private val _state = MutableStateFlow(PurchaseHistoryState())
    val state: StateFlow<PurchaseHistoryState> = _state.asStateFlow()
    private var job: Job? = null

    init {
        load()
    }

    fun setQuery(query: String) {
        _state.value = _state.value.copy(query = query)
        load(debounce = true)
    }

    fun setGroup(group: String) {
        _state.value = _state.value.copy(group = group)
        load()
    }

    fun setPeriod(period: Int) {
        _state.value = _state.value.copy(period = period)
        load()
    }

    fun load(debounce: Boolean = false) {
        // A newer filter replaces the request in flight, so only the latest filters fill the list.
        job?.cancel()
        job = viewModelScope.launch {
            if (debounce) delay(350)
            val filters = _state.value
            _state.value = filters.copy(loading = true, error = null)
            try {
                val from = if (filters.period > 0) LocalDate.now().minusDays(filters.period.toLong()).toString() else null
                val array = repository.orders(filters.query.trim(), filters.group, from)
                val items = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                _state.value = _state.value.copy(loading = false, items = items)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (throwable: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = throwable.message ?: "تعذر جلب سجل المشتريات.",
                )
            }
        }
    }
}
