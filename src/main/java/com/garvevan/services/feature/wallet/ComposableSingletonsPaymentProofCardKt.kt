/*
 * Each property is a stateless composable lambda held once in a singleton object, so every caller
 * that passes one as a content slot gets the same instance on every recomposition. The
 * RowScope-typed lambdas fit slots whose content runs inside a Row, such as Material button
 * content. All icons here set a null contentDescription, so the neighbouring text is the only
 * label accessibility services read.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Shared composable content used by the payment proof card.
 */
internal object ComposableSingletonsPaymentProofCardKt {
    /**
     * Padding comes before size, so the icon draws in a 26dp box inside a 12dp margin, which makes
     * the total footprint 26 + 2*12 = 50dp.
     */
    internal val ProofIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ReceiptLong,
            contentDescription = null,
            modifier = Modifier.padding(12.dp).size(26.dp),
            tint = S7SHOrange
        )
    }

    // Banner shown once the payment proof has been saved
    internal val SavedBanner: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon shares the onPrimaryContainer color with the text, so both read as one unit
            // on the same background.
            Icon(
                Icons.Outlined.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // The theme values are read here because MaterialTheme accessors only work inside a
            // composable scope.
            val onPrimaryContainer = MaterialTheme.colorScheme.onPrimaryContainer
            val bodyMedium = MaterialTheme.typography.bodyMedium
            Text(
                "تم حفظ إشعار الدفع",
                color = onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
                style = bodyMedium
            )
        }
    }

    /**
     * The Column counts as a single child of the caller's Row, so the icon stacks above the label
     * rather than sitting beside it.
     */
    internal val PickPdfButtonContent: @Composable RowScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Outlined.PictureAsPdf, contentDescription = null, tint = S7SHOrange)
            Text(
                "\u0627\u062e\u062a\u064a\u0627\u0631 PDF",
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    /**
     * This uses the same layout as the PDF content, with only the icon and label changed, so
     * spacing edits should be made to both.
     */
    internal val PickImageButtonContent: @Composable RowScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Outlined.Image, contentDescription = null, tint = S7SHOrange)
            Text(
                "\u0627\u062e\u062a\u064a\u0627\u0631 \u0635\u0648\u0631\u0629",
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    /**
     * An 18dp icon followed by a 6dp spacer keeps the icon compact next to the label inside the
     * button's row.
     */
    internal val PreviewButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Visibility, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u0645\u0639\u0627\u064a\u0646\u0629")
    }

    /**
     * This follows the same 18dp icon and 6dp gap pattern as the preview content, so the two
     * buttons line up.
     */
    internal val ClearSelectionButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0627\u062e\u062a\u064a\u0627\u0631")
    }

    /**
     * Holds only a label with no icon.
     */
    internal val ClosePreviewButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0645\u0639\u0627\u064a\u0646\u0629")
    }
}
