/*
 * Provides one reusable composable lambda that draws the outlined PhoneAndroid icon.
 */
package com.garvevan.services.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsS7SHCountryPhoneFieldKt {
    /**
     * The null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val phoneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PhoneAndroid,
            contentDescription = null,
        )
    }
}
