/*
 * Provides two reusable composable lambdas: a RowScope text label for row-content slots and a 22
 * dp white share icon.
 */
package com.garvevan.services.feature.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val serviceButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(
            text = "شحن المحفظة لطلب الخدمة"
        )
}

val shareIcon: @Composable() (() -> Unit) = @Composable {
    // The content description is not null, so accessibility services announce this icon, unlike
    // walletIcon, whose description is null.
    Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = "مشاركة الخدمة",
            modifier = Modifier.size(22.dp),
            tint = Color.White)
}
