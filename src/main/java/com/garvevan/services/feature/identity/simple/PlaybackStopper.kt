/*
 * Stops the VideoView's playback when the owning Compose effect is disposed.
 */
package com.garvevan.services.feature.identity.simple

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult

internal class PlaybackStopper(private val player: VideoView) : DisposableEffectResult {
    override fun dispose() { player.stopPlayback() }
}
