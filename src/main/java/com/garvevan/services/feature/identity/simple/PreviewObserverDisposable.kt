/*
 * Detaches the stream-state observer from the preview view when the effect leaves, so it stops
 * receiving stream updates after disposal.
 */
package com.garvevan.services.feature.identity.simple

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

class PreviewObserverDisposable(
    private val previewView: PreviewView,
    private val observer: Observer<PreviewView.StreamState>
) : DisposableEffectResult {
    override fun dispose() = previewView.previewStreamState.removeObserver(observer)
}
