/*
 * Provides one reusable composable lambda that draws the outlined Lock icon at Icon's default
 * size.
 */
package com.garvevan.services.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsS7SHTextFieldsKt {
    /**
     * The null contentDescription makes accessibility services treat this icon as decorative.
     */
    val lockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = null,
        )
    }
}
