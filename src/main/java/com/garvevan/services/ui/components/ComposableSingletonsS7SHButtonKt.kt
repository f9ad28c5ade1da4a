/*
 * Keeps one reusable composable lambda that draws S7SHLoadingIndicator at a fixed 28 dp size.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsS7SHButtonKt {
    /**
     * Built once when the object is first accessed.
     */
    val loadingIndicator: @Composable () -> Unit = {
        S7SHLoadingIndicator(modifier = Modifier.size(28.dp))
    }
}
