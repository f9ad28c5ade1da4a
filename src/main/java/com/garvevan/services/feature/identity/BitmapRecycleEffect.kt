package com.garvevan.services.feature.identity

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

// Frees the bitmap's memory as soon as it leaves composition.
internal class BitmapRecycleEffect(
    private val bitmap: Bitmap?,
) : DisposableEffectResult {
    /**
     * A null bitmap is skipped; a recycled bitmap must not be drawn again.
     */
    override fun dispose() {
        bitmap?.recycle()
    }
}
