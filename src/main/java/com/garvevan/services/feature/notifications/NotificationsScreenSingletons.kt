/*
 * Keeps fixed composable lambdas for NotificationsScreen slots in one object, so each slot gets
 * the same lambda instance on every recomposition. Labels are Arabic text, and icons use the
 * S7SHOrange tint.
 */
package com.garvevan.services.feature.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.theme.S7SHOrange

// Stable cached lambdas for static composable slots inside NotificationsScreen.
internal object NotificationsScreenSingletons {
    /**
     * Row content with an 18dp check icon that has no content description, a 4dp gap, then a bold
     * 12sp label.
     */
    internal val markAllReadLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.CheckCircle, null, Modifier.size(18.dp), S7SHOrange)
        Spacer(Modifier.width(4.dp))
        Text("تعليم الكل كمقروءة", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Adds 12dp of vertical space as a lazy list item.
     */
    internal val listItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
    /**
     * Renders nothing, for slots that take content but need none.
     */
    internal val emptyContent: @Composable () -> Unit = {}
    /**
     * Plain retry text in the ambient text style.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("إعادة المحاولة")
    }
    /**
     * Unlike the check icon, this icon has a content description, so accessibility services can
     * announce it.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "إغلاق", tint = S7SHOrange)
    }
    /**
     * Bold 12sp text like the mark-all-read label, but without an icon.
     */
    internal val showWalletButtonLabel: @Composable RowScope.() -> Unit = {
        Text("عرض المحفظة", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
