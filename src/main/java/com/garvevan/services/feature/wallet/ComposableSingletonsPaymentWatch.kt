/*
 * Holds two shared button bodies for a payment-watch screen, each created once on the object and
 * reused. Both take a RowScope receiver, so they belong in Row-scoped slots such as Button
 * content, where children sit side by side.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPaymentWatch {
    val BackToWalletButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = "العودة إلى المحفظة")
    }

    /**
     * A null description keeps the close icon decorative, so screen readers announce only the
     * centered label.
     */
    val RejectButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.Close, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "أرفض وأحيل الحوالة للإدارة", textAlign = TextAlign.Center)
    }
}
