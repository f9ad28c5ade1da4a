/*
 * Keeps the runtime gate's fixed Compose content as top-level lambdas. The RowScope ones fill
 * button content. The plain @Composable ones suit slots that take no receiver, such as a dialog's
 * title and text, here used when opening the download link fails.
 */
package com.garvevan.services.feature.appguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal val okButtonLabel: @Composable RowScope.() -> Unit = {
		Text(text = "حسنًا")
}

internal val openLinkFailedTitle = @Composable {
		Text(text = "تعذر فتح رابط التحميل")
}

internal val openLinkFailedText = @Composable {
		Text(text = "تأكد من توفر متصفح على هاتفك ثم حاول مجددًا.")
}

/**
 * The icon has no content description because the label text, placed 8dp after it, already names
 * the action.
 */
internal val updateButtonContent: @Composable RowScope.() -> Unit = {
		Icon(
			imageVector = Icons.Outlined.SystemUpdate,
			contentDescription = null
		)
		Spacer(modifier = Modifier.width(8.dp))
		Text(
			text = "تحديث التطبيق",
			fontWeight = FontWeight.ExtraBold
		)
}

/**
 * A padded, centered label in the theme's onSurface color and labelMedium style.
 */
internal val noActionNeededLabel = @Composable {
		Text(
			text = "لا حاجة لأي إجراء منك — افتح التطبيق لاحقًا وسيعمل تلقائيًا",
			modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
			color = MaterialTheme.colorScheme.onSurface,
			textAlign = TextAlign.Center,
			style = MaterialTheme.typography.labelMedium
		)
}
