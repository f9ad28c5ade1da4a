/*
 * Holds prebuilt composable lambdas for the buttons and a row on an order details view. They are
 * stored as `object` properties, so each lambda is created once and the same instance is returned
 * on every read. Most are `RowScope` extensions that fill the content slot of a `Row`-based
 * container, which supplies the scope. `supportTicketRow` has no receiver and lays out its own
 * `Row`. They share no state: each draws fixed icons and text, using `S7SHOrange` as the accent
 * where one is applied.
 */
package com.garvevan.services.feature.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.theme.S7SHOrange

object ComposableSingletonsOrderDetailsScreenKt {

    /**
     * The icon has a null `contentDescription`, so screen readers skip it and announce only the
     * text. The 8.dp `Spacer` is needed because `RowScope` adds no gap between children by itself.
     */
    internal val shareOrderButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "مشاركة تفاصيل الطلب",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Text only, at 11.sp, smaller than the 12.sp share label. The `RowScope` receiver is unused
     * here but matches the slot type this lambda fills.
     */
    internal val codeRequestButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "الإدارة تطلب كودًا — إرسال الكود أو الإبلاغ بعدم وصوله",
            fontSize = 11.sp
        )
    }

    /**
     * Unlike the other properties this one takes no receiver, so it builds its own `Row` with
     * 10.dp padding. `spacedBy(8.dp)` puts the gap between icon and text instead of an explicit
     * `Spacer`.
     */
    internal val supportTicketRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.SupportAgent,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = S7SHOrange
            )
            Text(
                text = "متابعة تذكرة الدعم",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    /**
     * This icon carries its own `contentDescription`, so accessibility services announce it as
     * well as the visible text. The text's horizontal padding takes the place of a `Spacer`.
     */
    internal val copyResultButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = "نسخ نتيجة المزود",
            modifier = Modifier.size(18.dp),
            tint = S7SHOrange
        )
        Text(
            text = "نسخ",
            modifier = Modifier.padding(horizontal = 6.dp),
            color = S7SHOrange
        )
    }

    /**
     * The previous and next labels share the 11.sp size. They are separate properties so each can
     * be placed in its own control.
     */
    internal val previousResultLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "السابق",
            fontSize = 11.sp
        )
    }

    /**
     * Same form as `previousResultLabel`, differing only in its text.
     */
    internal val nextResultLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "التالي",
            fontSize = 11.sp
        )
    }
}
