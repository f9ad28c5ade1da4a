/*
 * Holds two fixed composable lambdas for an order follow-up view, each a `RowScope` extension that
 * fills a `Row`-based content slot. As `object` properties they are built once and share no state.
 */
package com.garvevan.services.feature.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvevan.services.ui.theme.S7SHOrange

object ComposableSingletonsOrderFollowupContentKt {

    /**
     * Icon and text both take `S7SHOrange`. The null `contentDescription` leaves the text as the
     * only spoken label.
     */
    internal val openLinkButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.OpenInNew,
            contentDescription = null,
            tint = S7SHOrange
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "فتح الرابط",
            color = S7SHOrange
        )
    }

    /**
     * Plain text with no icon or styling, so it inherits the surrounding text style and content
     * color.
     */
    internal val imageRetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "تعذر تحميل الصورة — إعادة المحاولة"
        )
    }
}
