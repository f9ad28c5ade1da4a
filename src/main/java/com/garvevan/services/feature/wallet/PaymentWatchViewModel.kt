/*
 * Holds the state behind the payment watch UI and talks to the payments API through S7SHApiClient.
 * refresh loads pending amount offers and keeps the first one in amountOffer, and answerAmount
 * posts the user's accept or reject for that offer and clears it on success. Both take the same
 * Mutex, so a poll and a decision run one at a time. The Compose state fields have private setters
 * and change only here.
 */
package com.garvevan.services.feature.wallet

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.garvevan.services.core.network.S7SHApiClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

class PaymentWatchViewModel(app: Application) : AndroidViewModel(app) {
    private val api = S7SHApiClient(app)
    private val lock = Mutex()
    var refreshing by mutableStateOf(false); private set
    var amountOffer by mutableStateOf<JSONObject?>(null); private set
    var acknowledging by mutableStateOf(false); private set
    var error by mutableStateOf("")
        private set

    suspend fun refresh(): Any =
        // Shares the lock with answerAmount so a refresh and a decision never overlap.
        lock.withLock {
            refreshing = true
            try {
                // getJSONObject throws if data is missing, which lands in the catch and leaves
                // amountOffer at its previous value.
                val updates = api.get("payments/updates", authenticated = true).getJSONObject("data")
                // optJSONObject(0) gives null for a missing or empty array, so when no offer is
                // pending amountOffer is cleared.
                amountOffer = updates.optJSONArray("amount_offers")?.optJSONObject(0)
                // The support-state response is not stored; it becomes refresh's return value, or
                // Unit when any step fails.
                api.get("payments/support-state", authenticated = true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Failures are ignored; the next poll tries again.
                Unit
            } finally {
                refreshing = false
            }
        }

    fun answerAmount(accept: Boolean) {
        val offer = amountOffer ?: return
        val token = offer.optJSONObject("amount_offer") ?: return
        // acknowledging is set before the launch, so a second tap that arrives before the
        // coroutine starts returns here.
        if (acknowledging) return
        acknowledging = true
        error = ""
        viewModelScope.launch {
            try {
                lock.withLock {
                    // getString throws when reference or token is absent, and that error's message
                    // is shown just like a failed request.
                    api.post(
                        "payments/${offer.getString("reference")}/amount-decision",
                        JSONObject()
                            .put("token", token.getString("token"))
                            .put("accept", accept),
                        authenticated = true,
                    ).getJSONObject("data")
                    // amountOffer is cleared only after the post succeeds and while the lock is
                    // still held, so no refresh runs between the request and the clear.
                    amountOffer = null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                error = e.message ?: "تعذر حفظ قرارك؛ حاول مجددًا."
            } finally {
                acknowledging = false
            }
        }
    }
}
