/*
 * Holds the wallet screen's fixed composable content as shared lambda values, so each piece of UI
 * is built once and reused. Some are slot content for buttons and rows, some for icons, and some
 * for lazy list items. The history header is built in layers: rtlItem sets right-to-left layout
 * and renders rowContent, which draws an accent bar followed by a bordered Surface. That Surface
 * shows movementsLabel as its content.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCard
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange

internal object ComposableSingletonsWalletScreenKt {
        /**
         * Runs inside a RowScope, such as a button's content, and lays out an icon, an 8dp gap and
         * a bold label in one line.
         */
        val addBalanceButtonRow: @Composable RowScope.() -> Unit =
            {
                Icon(Icons.Outlined.AddCircleOutline, null)
                Spacer(Modifier.width(8.dp))
                Text("أضف رصيدًا إلى محفظتك", fontWeight = FontWeight.Bold)
            }

        /**
         * The icon is fixed at 25dp whatever size its container offers, and it carries a content
         * description for accessibility.
         */
        val addBalanceIcon: @Composable () -> Unit = {
            Icon(Icons.Outlined.AddCard, contentDescription = "إضافة رصيد", modifier = Modifier.size(25.dp))
        }

        /**
         * Rendered as the Surface content in rowContent, where the 11dp by 6dp padding keeps the
         * text clear of the rounded border.
         */
        val movementsLabel: @Composable () -> Unit =
            {
                Text(
                    "سجل الحركات",
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                    color = S7SHOrange,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }

        val rowContent: @Composable () -> Unit =
            {
                Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                    // This is a 4dp by 30dp accent bar. The 50dp corner radius is larger than half
                    // its width, so the shape clamps it and both ends come out fully round.
                    Box(
                        Modifier
                            .width(4.dp)
                            .height(30.dp)
                            .background(S7SHOrange, RoundedCornerShape(50.dp)),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Light fill and border tints of the same orange give a pill look without a
                    // solid background.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = S7SHOrange.copy(alpha = .1f),
                        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .2f)),
                        content = movementsLabel,
                    )
                }
            }

        /**
         * Right-to-left direction makes Arrangement.Start in rowContent begin at the right edge,
         * whatever the device locale.
         */
        val rtlItem: @Composable LazyItemScope.() -> Unit =
            {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = rowContent)
            }

        /**
         * Empty-state list item, given vertical padding so it does not sit flush against the items
         * around it.
         */
        val emptyMovementsItem: @Composable LazyItemScope.() -> Unit =
            {
                Text(
                    "لا توجد حركات لعرضها.",
                    modifier = Modifier.padding(vertical = 20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

        val showMoreButtonContent: @Composable RowScope.() -> Unit =
            {
                Text("عرض المزيد")
            }
}
