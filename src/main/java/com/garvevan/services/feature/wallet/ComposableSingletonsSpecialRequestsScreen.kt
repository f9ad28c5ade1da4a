/*
 * Defines three shared button bodies for a special-requests screen, each created once on the
 * object and reused. All take a RowScope receiver, so they must sit in a Row-scoped slot such as
 * Button content.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSpecialRequestsScreen {
    /**
     * With a null description, screen readers skip the icon and the label alone names the action.
     */
    val TopUpButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.AccountBalanceWallet, null, modifier = androidx.compose.ui.Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("شحن المحفظة والعودة للمحادثة")
    }

    val RejectOfferButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("رفض العرض")
    }

    /**
     * This follows the same icon, spacer and label pattern as the top-up content, with a smaller
     * icon and gap.
     */
    val EditRequestButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.Edit, null, modifier = androidx.compose.ui.Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        Text("طلب تعديل أو تجديد العرض")
    }
}
