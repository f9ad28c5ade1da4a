/*
 * Loads the order-experience settings once, when the view model is created, and exposes them as a
 * StateFlow that starts as Loading. On success the repository result is copied field by field into
 * an OrderExperienceUi wrapped in Ready. Any other failure switches to Fallback. The state leaves
 * Loading at most once per instance, and nothing here retries.
 */
package com.garvevan.services.feature.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHOrderExperienceRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OrderExperienceViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = S7SHOrderExperienceRepository(application)

    private val _uiState = MutableStateFlow<OrderExperienceUiState>(OrderExperienceUiState.Loading)
    /**
     * Observers get a read-only view, so only this class sets the state.
     */
    val uiState: StateFlow<OrderExperienceUiState> = _uiState.asStateFlow()

    init {
        // The load runs in viewModelScope, so clearing the view model cancels a load that is still
        // running.
        viewModelScope.launch {
            try {
                val experience = repo.get()
                _uiState.value = OrderExperienceUiState.Ready(
                    settings = OrderExperienceUi(
                        showSupportSection = experience.showSupportSection,
                        showCountdown = experience.showCountdown,
                        supportUnlockMinutes = experience.supportUnlockMinutes,
                        supportTitle = experience.supportTitle,
                        beforeUnlockText = experience.beforeUnlockText,
                        afterUnlockText = experience.afterUnlockText,
                        maxContactButtons = experience.maxContactButtons,
                        contacts = experience.contacts,
                    ),
                )
            } catch (cancelled: CancellationException) {
                // Rethrowing cancellation leaves the state as it was instead of showing Fallback
                // for a load that was simply abandoned.
                throw cancelled
            } catch (error: Throwable) {
                // Catching Throwable also covers Errors, so any failed load still ends in a usable
                // Fallback state.
                _uiState.value = OrderExperienceUiState.Fallback
            }
        }
    }
}
