/*
 * Supplies fixed composable pieces for the purchase history screen: Arabic label and placeholder
 * text plus a search icon for the search field, and a receipt icon tinted with the app's orange.
 * The empty-state card builds on the empty message by passing it as its Surface content.
 */
@file:Suppress("FunctionName")

package com.garvevan.services.feature.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Each lambda is created once, when the object is first accessed, and every caller then reuses the
 * same instance.
 */
internal object ComposableSingletonsPurchaseHistoryScreenKt {
    val searchLabel: @Composable () -> Unit = { Text("بحث لحظي") }

    val searchPlaceholder: @Composable () -> Unit = { Text("اسم الخدمة، معرف الحساب أو رقم الطلب") }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

    /**
     * fillMaxWidth with centered alignment keeps the message centered across the whole card, with
     * 24dp of padding on every side.
     */
    val emptyHistoryMessage: @Composable () -> Unit = {
        Text(
            "لا توجد طلبات ضمن هذا القسم.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            textAlign = TextAlign.Center,
        )
    }

    // Empty-list placeholder card shown inside the history list.
    val emptyHistoryCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            content = emptyHistoryMessage,
        )
    }

    /**
     * This icon is also decorative, with a null description, and is inset by 9dp.
     */
    val receiptIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ReceiptLong,
            null,
            modifier = Modifier.padding(9.dp),
            tint = S7SHOrange,
        )
    }
}
