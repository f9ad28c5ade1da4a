/*
 * Prebuilt composable lambdas for the login screen's button contents, each created once as a
 * property of a singleton object so callers can reuse the same instance. The lambdas take a
 * RowScope receiver, so they fit slots that lay out their children in a row, such as a Button's
 * content.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLoginScreenKt {

    // "Forgot password?" button label
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "نسيت كلمة السر؟",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Plain text with the default style, inviting the user to browse the services before
     * registering.
     */
    internal val browseServicesLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "تصفح الخدمات قبل التسجيل"
        )
    }

    /**
     * The icon and the bold text sit side by side in the row, 8 dp apart. The icon has a null
     * content description, so accessibility services announce only the text.
     */
    internal val createAccountLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PersonAdd,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "إنشاء حساب جديد",
            fontWeight = FontWeight.Bold
        )
    }
}
