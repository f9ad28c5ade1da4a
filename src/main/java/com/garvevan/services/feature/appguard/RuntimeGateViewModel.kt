/*
 * Fetches runtime configuration and pushes it into the shared update-button and communication
 * settings before publishing it as state. The mutex makes concurrent refresh calls run one at a
 * time. On failure both settings fall back and the state is left as it was, so loading stays true
 * if no fetch has ever succeeded.
 */
package com.garvevan.services.feature.appguard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvevan.services.data.repository.S7SHExperienceRepository
import com.garvevan.services.ui.components.AppUpdateButtonSettings
import com.garvevan.services.ui.components.CommunicationSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeGateViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = S7SHExperienceRepository(app)
    private val mutable = MutableStateFlow(RuntimeState())
    val state: StateFlow<RuntimeState> = mutable.asStateFlow()
    private val refreshLock = Mutex()

    suspend fun refresh() {
        refreshLock.withLock {
            try {
                val data = repository.runtime()
                AppUpdateButtonSettings.acceptRuntime(data)
                // Communication settings change only when the response carries that object;
                // otherwise the previous values stay.
                data.optJSONObject("communication")?.let(CommunicationSettings::accept)
                mutable.value = RuntimeState(false, data)
            }
            catch (error: CancellationException) {
                // Coroutine cancellation uses this exception type on the JVM, so it is rethrown
                // rather than handled as a fetch failure.
                throw error
            }
            catch (_: Exception) {
                // The state is not updated here, so earlier runtime data remains visible.
                CommunicationSettings.hideUntilRefresh()
                AppUpdateButtonSettings.unavailable()
            }
        }
    }
}
