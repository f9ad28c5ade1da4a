/*
 * Provides two reusable composable lambdas: a 27 dp VerifiedUser icon with a spoken Arabic
 * description, and a bold Arabic label with a RowScope receiver for a button's content slot.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSupportVerificationCardKt {
    /**
     * The contentDescription is non-null, so screen readers announce this icon instead of skipping
     * it. Modifier.size(27.dp) replaces Icon's default size.
     */
    val verifiedUserIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.VerifiedUser,
            contentDescription = "الانتقال إلى توثيق الهوية",
            modifier = Modifier.size(27.dp),
        )
    }

    // Label of the verification button
    val verifyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "وثّق حسابك",
            fontWeight = FontWeight.Bold,
        )
    }
}
