/*
 * Holds fixed composable lambdas for the account-permissions screens in one object, so callers
 * pass the same instances as slot content. Members typed RowScope.() -> Unit fit slots that supply
 * a Row, such as button content, and the plain ones fit unscoped slots. The badge renders the icon
 * lambda as its Surface content, so the icon's padding sets the badge's size.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Every member is a read-only val, and the strings are literals rather than resources, so they do
 * not change with the device locale.
 */
internal object ComposableSingletonsAccountPermissionsKt {
        /**
         * Bold text in the titleLarge style, read from MaterialTheme when it composes, so it
         * follows whatever theme wraps the caller.
         */
        internal val welcomeTitle: @Composable () -> Unit = {
            Text(
                text = "\u0645\u0631\u062d\u0628\u064b\u0627 \u0628\u0643 \u0641\u064a \u0634\u062d\u0646\u0643 \u0634\u0627\u062a",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        internal val agreeAndRegisterLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0623\u0648\u0627\u0641\u0642 \u0648\u0623\u0628\u062f\u0623 \u0627\u0644\u062a\u0633\u062c\u064a\u0644",
                fontWeight = FontWeight.Bold,
            )
        }

        internal val backLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0631\u062c\u0648\u0639",
            )
        }

        /**
         * This is the only label tinted S7SHOrange; the back and reload labels keep the default
         * text colour.
         */
        internal val readTermsLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0634\u0631\u0648\u0637 \u0648\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645",
                color = S7SHOrange,
            )
        }

        /**
         * A null contentDescription marks the icon as decorative for accessibility. Padding comes
         * before size, so the 32dp glyph gets 14dp on each side: 14 + 32 + 14 = 60dp square, the
         * size the badge below takes.
         */
        internal val verifiedUserIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.padding(14.dp).size(32.dp),
                tint = S7SHOrange,
            )
        }

        // Tinted rounded badge holding the verified-user icon above
        internal val verifiedUserBadge: @Composable () -> Unit = {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = S7SHOrange.copy(alpha = 0.12f),
                content = verifiedUserIcon,
            )
        }

        /**
         * Typed with RowScope like the other labels, so it can fill a button's content slot.
         */
        internal val reloadLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u062d\u0645\u064a\u0644",
            )
        }

        /**
         * This has the same text as backLabel but is a separate instance, so changing one
         * leaves the other as it is.
         */
        internal val detailsBackLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0631\u062c\u0648\u0639",
            )
        }

        /**
         * Unscoped like welcomeTitle, so it can be passed to a title slot that provides no Row.
         */
        internal val policyDetailsTitle: @Composable () -> Unit = {
            Text(
                text = "\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0634\u0631\u0648\u0637 \u0648\u0627\u0644\u0633\u064a\u0627\u0633\u0629",
            )
        }
    }
