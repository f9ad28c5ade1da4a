/*
 * Holds one prebuilt row-scoped composable: a bold 12 sp sign-in prompt for users who already have
 * an account, kept in an object for reuse.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRegisterScreenKt {

    internal val signInLinkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "لديك حساب؟ تسجيل الدخول",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
