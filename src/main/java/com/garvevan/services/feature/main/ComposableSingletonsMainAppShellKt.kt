/*
 * Holds fixed composable lambdas as object properties, each created once with the object. They
 * fill composable slots in the shell and serve as content for navigation destinations.
 */
package com.garvevan.services.feature.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

import com.garvevan.services.feature.identity.simple.SimpleIdentityScreen
import com.garvevan.services.feature.reports.WalletReportsScreen

/**
 * Shared composable lambdas used by the main shell.
 */
internal object ComposableSingletonsMainAppShellKt {

    /**
     * Centered placeholder text in bodySmall at 60% alpha of onSurface, padded 16dp horizontally
     * and 8dp vertically.
     */
    val pagePlaceholder: @Composable () -> Unit =
        {
            Text(
                text = "سيتم تجهيز هذه الصفحة في مرحلتها المخصصة",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
            )
        }

    /**
     * The RowScope receiver fits a button's content slot; the lambda only shows the label text.
     */
    val closeSearchLabel: @Composable RowScope.() -> Unit =
        { Text(text = "إغلاق البحث") }

    /**
     * Fixed 24dp by 2dp gap that draws nothing itself.
     */
    val drawerHeaderSpacer: @Composable () -> Unit =
        { Spacer(Modifier.width(24.dp).height(2.dp)) }

    /**
     * Matches the content signature of a navigation destination; the back stack entry is ignored,
     * so no route arguments reach SimpleIdentityScreen.
     */
    val identityPage: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _: NavBackStackEntry -> SimpleIdentityScreen() }

    /**
     * Same shape as identityPage, and shows WalletReportsScreen without reading the entry.
     */
    val walletReportsPage: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { _: NavBackStackEntry -> WalletReportsScreen() }
}
