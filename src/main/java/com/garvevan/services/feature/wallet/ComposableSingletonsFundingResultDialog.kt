/*
 * Keeps three fixed composable lambdas for a funding-result dialog: two button bodies and a close
 * icon. As vals on an object, each is built once and the same instance is reused on every
 * recomposition. The RowScope ones must be invoked in a Row-scoped slot such as a Button's
 * content.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange

internal object ComposableSingletonsFundingResultDialog {
    val WalletButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = "عرض المحفظة", fontSize = 12.sp)
    }

    val CopyButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text(text = "نسخ المعرف", fontSize = 12.sp)
    }

    /**
     * This lambda has no RowScope receiver, so any composable slot can host it, and its
     * description gives screen readers a label.
     */
    val CloseIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "إغلاق", tint = S7SHOrange)
    }
}
