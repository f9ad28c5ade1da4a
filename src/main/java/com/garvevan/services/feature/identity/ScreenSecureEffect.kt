package com.garvevan.services.feature.identity

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Drops FLAG_SECURE again on dispose unless the window is meant to stay secure.
internal class ScreenSecureEffect(private val secure: Boolean, private val window: Window?) : DisposableEffectResult {
    /**
     * Only clears the flag when the window is not meant to stay secure.
     */
    override fun dispose() {
        if (!secure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
