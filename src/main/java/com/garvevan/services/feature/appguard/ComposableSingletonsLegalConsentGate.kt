/*
 * Keeps fixed Compose button labels as top-level lambdas, each created once, whose RowScope
 * receiver lets them be passed straight into a Button's content slot.
 */
package com.garvevan.services.feature.appguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvevan.services.ui.theme.S7SHOrange

internal val readUpdatesButtonLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "قراءة التحديثات",
			color = S7SHOrange
		)
}

internal val reloadButtonLabel: @Composable RowScope.() -> Unit = {
		Text(text = "إعادة التحميل")
}
