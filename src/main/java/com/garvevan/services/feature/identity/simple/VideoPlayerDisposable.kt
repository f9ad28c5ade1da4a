/*
 * Stops the video view's playback when the Compose effect that owns it leaves.
 */
package com.garvevan.services.feature.identity.simple

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult

class VideoPlayerDisposable(private val player: VideoView) : DisposableEffectResult {
    override fun dispose() = player.stopPlayback()
}
