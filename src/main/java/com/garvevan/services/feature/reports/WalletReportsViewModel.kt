package com.garvevan.services.feature.reports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHExperienceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Starts loading with no report; data stays null until GET wallet/reports succeeds. */
data class WalletReportsState(
    val loading: Boolean = true,
    val data: JSONObject? = null
)

/**
 * Loads the wallet report once on creation; refresh can reload it later.
 */
class WalletReportsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = S7SHExperienceRepository(app)
    private val _state = MutableStateFlow(WalletReportsState())
    val state: StateFlow<WalletReportsState> = _state.asStateFlow()
    init { refresh() }
    fun refresh() {
        // Only the flag changes here, so the previous report stays on screen during a reload.
        _state.value = _state.value.copy(loading = true)
        viewModelScope.launch {
            // A failed load keeps the report already shown.
            runCatching { repo.walletReports() }
                .onSuccess { data -> _state.value = WalletReportsState(loading = false, data = data) }
                .onFailure { _state.value = _state.value.copy(loading = false) }
        }
    }
}
