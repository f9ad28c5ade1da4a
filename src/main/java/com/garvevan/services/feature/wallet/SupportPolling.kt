/*
 * Refreshes support data at once and then forever, and each round reloads whichever ticket is
 * selected at that moment. The loop ends only when its coroutine is cancelled.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun MutableState<String?>.readSelectedRef(): String? = value

internal suspend fun CoroutineScope.pollSupport(
    model: SupportCenterViewModel,
    selectedRef: MutableState<String?>
) {
    // The loading indicator shows only while no data has arrived yet, so later rounds refresh
    // quietly.
    model.refresh(showLoading = model.data == null)
    selectedRef.readSelectedRef()?.let { model.loadTicket(it) }
    while (true) {
        // Poll more often while a ticket is open, and reload that ticket as well.
        delay(if (selectedRef.readSelectedRef() != null) 5_000 else 12_000)
        model.refresh(showLoading = model.data == null)
        selectedRef.readSelectedRef()?.let { model.loadTicket(it) }
    }
}
