/*
 * Loads one remote order by reference, plus its conversation only when the order reports it open,
 * and publishes everything through one state flow. load skips repeat requests for the order
 * already shown unless forced, and cancels any earlier load. send posts a message, runs the
 * callback, then forces a reload so the new message appears.
 */
package com.garvevan.services.feature.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHOrdersRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OrderDetailsRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHOrdersRepository(application)
    private val _state = MutableStateFlow(OrderDetailsRemoteUiState())
    val state: StateFlow<OrderDetailsRemoteUiState> = _state.asStateFlow()

    private var loadedReference: String? = null
    private var loadJob: Job? = null

    fun load(reference: String, force: Boolean = false) {
        // A non-forced call returns early only when this reference is already loaded with an order
        // present; a first load, or one that left no order, still proceeds.
        if (!force && loadedReference == reference && _state.value.order != null) return
        loadedReference = reference
        // A load still running for an earlier reference or refresh is cancelled, so it cannot
        // finish last and overwrite this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val order = repository.show(reference)
                // A closed conversation replaces any earlier messages with an empty list instead
                // of keeping them.
                val messages = if (order.conversationOpen) repository.conversation(reference) else emptyList()
                _state.value = _state.value.copy(loading = false, order = order, messages = messages, error = null)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (throwable: Exception) {
                // Builds a fresh state that keeps only the last known order of this reference, so a
                // failed refresh still shows the previous details and never another order's.
                _state.value = OrderDetailsRemoteUiState(
                    loading = false,
                    order = _state.value.order?.takeIf { it.reference == reference },
                    error = throwable.message ?: "تعذر جلب تفاصيل الطلب."
                )
            }
        }
    }

    fun send(reference: String, text: String, code: Boolean, onSuccess: () -> Unit) {
        // The sending flag is set before launching, so a second call made before the coroutine
        // starts is already rejected.
        if (_state.value.sending || text.isBlank()) return
        _state.value = _state.value.copy(sending = true, error = null)
        viewModelScope.launch {
            try {
                repository.sendMessage(reference, text.trim(), code)
                onSuccess()
                // force is needed because this reference is usually already loaded, which would
                // otherwise hit the early return in load.
                load(reference, force = true)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (throwable: Exception) {
                _state.value = _state.value.copy(error = throwable.message ?: "تعذر إرسال الرسالة")
            } finally {
                // Runs on success, failure and cancellation alike, so sending never stays stuck
                // true.
                _state.value = _state.value.copy(sending = false)
            }
        }
    }
}
