/*
 * Waits 250 ms, then asks the requester to scroll its target into view.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun bringIntoViewAfterDelay(requester: BringIntoViewRequester) {
    delay(250)
    requester.bringIntoView()
}
