package com.garvevan.services.feature.splash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Holds the lambda as a single object-level value, so every recomposition of the retry button
 * reuses one instance instead of allocating another.
 */
public object ComposableSingletonsSplashScreenKt {
    /**
     * Content of the splash screen's retry button: the retry label in orange.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
            color = S7SHOrange
        )
    }
}
