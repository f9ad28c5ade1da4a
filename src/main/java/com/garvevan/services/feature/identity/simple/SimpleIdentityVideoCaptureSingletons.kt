/*
 * Static Compose content for the video capture flow is kept as lambdas on a singleton object, so
 * passing them into icons, buttons or overlays allocates no new lambda per recomposition. Labels
 * with a RowScope receiver fit row-based slots such as button content, and the others take no
 * receiver.
 */
package com.garvevan.services.feature.identity.simple

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garvevan.services.ui.theme.S7SHOrange

internal object SimpleIdentityVideoCaptureSingletons {
    val closeCaptureIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "إغلاق التصوير", tint = S7SHOrange)
    }
    val retakeVideoText: @Composable RowScope.() -> Unit = {
        Text("إعادة التصوير")
    }
    val approveVideoText: @Composable RowScope.() -> Unit = {
        Text("اعتماد الفيديو")
    }
    /**
     * The text uses fixed white, bold, centered styling with 14dp padding on every side rather
     * than theme colors, and takes only the bodyMedium type style from the theme.
     */
    val identityInstructionsBody: @Composable () -> Unit = {
        Text(
            "أبقِ وجهك وهويتك ظاهرين، وبيانات الهوية واضحة ومقروءة.",
            modifier = Modifier.padding(14.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    val startVideoText: @Composable RowScope.() -> Unit = {
        Text("بدء التصوير")
    }
}
