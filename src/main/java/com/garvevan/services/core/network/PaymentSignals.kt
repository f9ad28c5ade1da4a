/*
 * Keeps process-wide payment state as StateFlows: a hold object lifted from API JSON and a counter
 * of wallet requests, and reset clears both.
 */
package com.garvevan.services.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * Process-local payment signals: the current payment hold and wallet display requests.
 */
object PaymentSignals {
    private val holdState = MutableStateFlow<JSONObject?>(null)
    val hold: StateFlow<JSONObject?> = holdState.asStateFlow()

    private val walletState = MutableStateFlow(0L)
    val walletRequests: StateFlow<Long> = walletState.asStateFlow()

    /**
     * Each call produces a new value, so repeated requests still reach collectors.
     */
    fun showWallet() { walletState.value += 1 }

    fun reset() {
        holdState.value = null
        walletState.value = 0
    }

    fun observe(json: JSONObject) {
        val user = json.optJSONObject("data")?.let { data ->
            data.optJSONObject("user") ?: data
        } ?: return
        // A missing key leaves the hold untouched, while a null or non-object value clears it.
        if (user.has("payment_hold")) holdState.value = user.optJSONObject("payment_hold")
    }
}
