/*
 * Provides one reusable composable lambda with a RowScope receiver that draws a fixed Arabic
 * button label.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsVpnAccessGateKt {
    // Label of the confirmation button
    val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "حسنًا")
    }
}
