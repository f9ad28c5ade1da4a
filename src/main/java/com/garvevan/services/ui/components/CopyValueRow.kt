/*
 * Shows a small label above a bold value inside a tinted, rounded surface, with an optional
 * trailing button that copies the value to the system clipboard. Both lines are cut to one line
 * with an ellipsis, so a long value is shown shortened but copied whole.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.theme.S7SHOrange

/**
 * The caller's modifier goes on the outer surface and is widened to full width. copyEnabled can
 * hide the button even when the value is real.
 */
@Composable
fun CopyValueRow(label: String, value: String, modifier: Modifier = Modifier, copyEnabled: Boolean = true) {
    // Read once during composition and captured by the click lambda below.
    val clipboardManager = LocalClipboardManager.current
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    ) {
        // The vertical padding sits on the text column, so the row's height is the taller of the
        // padded text and the 48dp button.
        Row(Modifier.padding(start = 12.dp, top = 0.dp, end = 4.dp, bottom = 0.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text every width the button leaves free, so long text gets an
            // ellipsis instead of pushing the button out.
            Column(Modifier.weight(1f).padding(horizontal = 0.dp, vertical = 6.dp)) {
                // Top line: the label.
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                // Bottom line: the value itself.
                Text(value, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
            // Placeholder values (empty, dash, masked) are not offered for copying.
            if (copyEnabled && value.isNotBlank() && value != "—" && value != "••••••") {
                // Copies the full value as plain text, not the shortened text on screen.
                IconButton(onClick = { clipboardManager.setText(AnnotatedString(value)) }, modifier = Modifier.size(48.dp)) {
                    // The screen-reader description is an Arabic word for "copy" followed by the
                    // label, and the icon is tinted S7SHOrange.
                    Icon(Icons.Outlined.ContentCopy, contentDescription = "نسخ $label", modifier = Modifier.size(20.dp), tint = S7SHOrange)
                }
            }
        }
    }
}
