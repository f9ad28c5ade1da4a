/*
 * Provides two shared icon lambdas for a pending-funding dialog, each built once on the object and
 * reused. Neither takes a receiver, so any composable slot can host them.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvevan.services.ui.theme.S7SHOrange

internal object ComposableSingletonsPendingFundingDialog {
    /**
     * Padding comes before size, so the 36 dp glyph sits inside an 18 dp margin on each side and
     * takes 72 dp overall. With a null description it stays decorative.
     */
    val HourglassIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.HourglassTop, null, modifier = Modifier
            .padding(18.dp)
            .size(36.dp), tint = S7SHOrange)
    }

    val CloseIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "إغلاق", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
