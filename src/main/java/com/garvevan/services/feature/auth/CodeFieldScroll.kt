package com.garvevan.services.feature.auth

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

private suspend fun bringCodeIntoView(requester: BringIntoViewRequester) {
    // Short delay before scrolling the code field into view.
    delay(250L)
    requester.bringIntoView()
}
