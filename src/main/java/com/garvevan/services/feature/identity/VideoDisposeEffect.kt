/*
 * Releases a video when its composable leaves composition, first detaching the lifecycle observer
 * and then stopping playback.
 */
package com.garvevan.services.feature.identity

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VideoDisposeEffect(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: VideoView,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the owner's lifecycle would keep calling the observer after disposal.
        lifecycle.lifecycle.removeObserver(observer)
        player.stopPlayback()
    }
}
