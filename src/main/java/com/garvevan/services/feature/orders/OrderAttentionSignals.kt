package com.garvevan.services.feature.orders

import kotlinx.coroutines.flow.MutableStateFlow

object OrderAttentionSignals {
    /** Latest order reference to draw attention to, paired with the time it was requested. */
    val focus = MutableStateFlow<Pair<String, Long>?>(null)

    fun show(reference: String) {
        // nanoTime makes each request distinct, so repeating the same reference still emits a new
        // value.
        focus.value = reference to System.nanoTime()
    }
}
