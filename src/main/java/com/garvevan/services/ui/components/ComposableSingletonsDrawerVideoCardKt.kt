/*
 * Holds three composable lambdas that each draw one fixed Arabic Text. Each is an object property,
 * so it is created once and then reused.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDrawerVideoCardKt {
    // Label of the dialog's text button
    val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "حسنًا")
    }

    /**
     * Takes no receiver, unlike okLabel, so it fits a plain title slot.
     */
    val openFailedTitle: @Composable () -> Unit = {
        Text(text = "تعذر فتح الفيديو")
    }

    /**
     * Also a plain slot with no receiver, for the body text.
     */
    val openFailedText: @Composable () -> Unit = {
        Text(text = "تأكد من توفر متصفح على هاتفك، ثم حاول مرة أخرى.")
    }
}
