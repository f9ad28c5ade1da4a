/*
 * Exposes remote orders as a state flow, refreshed by a loop started at construction and by manual
 * refresh, both going through one refresh path. The refreshing flag stops overlapping fetches;
 * success replaces the whole state, while failure keeps the old orders and sets an error.
 */
package com.garvevan.services.feature.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHOrdersRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OrdersRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHOrdersRepository(application)
    private val _state = MutableStateFlow(OrdersRemoteUiState())
    val state: StateFlow<OrdersRemoteUiState> = _state.asStateFlow()

    init {
        // Poll the remote orders every 15 seconds while the scope is active.
        viewModelScope.launch {
            while (isActive) {
                // Once orders are shown, later polls don't flip the screen back to loading.
                refresh(silent = _state.value.orders.isNotEmpty())
                delay(15_000)
            }
        }
    }

    fun manualRefresh() {
        viewModelScope.launch { refresh(silent = true) }
    }

    private suspend fun refresh(silent: Boolean) {
        // A fetch already in flight makes this call return at once, so a manual refresh during a
        // poll is dropped.
        if (_state.value.refreshing) return
        _state.value = _state.value.copy(loading = !silent && _state.value.orders.isEmpty(), refreshing = true, error = null)
        try {
            val orders = repository.list()
            _state.value = OrdersRemoteUiState(loading = false, refreshing = false, orders = orders)
        } catch (e: CancellationException) {
            // Rethrown so the scope's cancellation isn't caught below as an ordinary failure.
            throw e
        } catch (e: Exception) {
            _state.value = _state.value.copy(loading = false, refreshing = false, error = e.message ?: "تعذر جلب طلباتك الآن.")
        }
    }
}
