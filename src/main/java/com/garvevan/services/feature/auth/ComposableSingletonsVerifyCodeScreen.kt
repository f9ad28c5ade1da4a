/*
 * Prebuilt composable lambdas for the verification code screen. Row-scoped lambdas serve as button
 * labels for editing the phone or e-mail, refreshing the verification status and cancelling.
 * Receiver-less lambdas fill the label and placeholder slots of the code and new e-mail text
 * fields.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsVerifyCodeScreenKt {

    /**
     * The phone and e-mail edit labels share an 11 sp bold style, smaller than the 12 sp links on
     * the login and register screens.
     */
    internal val editPhoneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "تعديل رقم الهاتف",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val editEmailLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "تعديل البريد الإلكتروني",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Label of the verification code field
    internal val codeFieldLabel: @Composable () -> Unit = {
        Text(
            text = "رمز التحقق"
        )
    }

    // Placeholder of the verification code field
    internal val codeFieldPlaceholder: @Composable () -> Unit = {
        Text(
            text = "000000"
        )
    }

    /**
     * The refresh and cancel labels keep the default text style.
     */
    internal val refreshStatusLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "تحديث حالة التحقق"
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "إلغاء"
        )
    }

    // Label of the new e-mail field
    internal val newEmailLabel: @Composable () -> Unit = {
        Text(
            text = "البريد الإلكتروني الجديد"
        )
    }

    // Placeholder of the new e-mail field
    internal val newEmailPlaceholder: @Composable () -> Unit = {
        Text(
            text = "name@example.com"
        )
    }
}
