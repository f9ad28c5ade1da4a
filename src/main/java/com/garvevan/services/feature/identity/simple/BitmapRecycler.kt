/*
 * Recycles the held bitmap when the owning Compose effect is disposed; a null bitmap is ignored.
 */
package com.garvevan.services.feature.identity.simple

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

internal class BitmapRecycler(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() { bitmap?.recycle() }
}
