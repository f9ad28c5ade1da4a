/*
 * Draws part of a row for a support conversation: an icon chosen by the catalog's kind, a small
 * gap, then the catalog title on one line. The catalog may be null, and then the payments icon and
 * an empty title are shown.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class SupportConversationIcon(
    private val catalog: JSONObject?
) {
    @Composable
    fun RowScope.invoke() {
        // Only a kind exactly equal to "service" picks the apps icon, and a null catalog, a
        // missing kind or any other value falls back to payments. The icon is decorative, so it
        // has no content description.
        Icon(
            imageVector = if (catalog?.optString("kind") == "service") Icons.Outlined.Apps else Icons.Outlined.Payments,
            contentDescription = null,
            modifier = Modifier.size(17.dp)
        )
        Spacer(Modifier.width(5.dp))
        // The title is capped at 190 dp and ellipsized, and a null catalog gives empty text
        // through orEmpty.
        Text(
            text = catalog?.optString("title").orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 190.dp)
        )
    }
}
