/*
 * Releases a camera capture session when its Compose effect leaves: it marks the session disposed,
 * detaches the lifecycle observer, closes any active recording, unbinds the preview and video use
 * cases and clears the capture state. Its inputs are shared reference boxes and Compose state, so
 * dispose acts on whatever was stored in them last.
 */
package com.garvevan.services.feature.identity.simple

import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class CaptureResourcesDisposable(
    private val disposed: Ref.BooleanRef,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val view: Ref.ObjectRef<Preview?>,
    private val recordingState: MutableState<Recording?>,
    private val video: Ref.ObjectRef<VideoCapture<*>?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val captureState: MutableState<LiveIdentityCaptureState?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        owner.lifecycle.removeObserver(observer)
        recordingState.value?.close()
        val selectedView = view.element
        val selectedVideo = video.element
        val currentProvider = provider.element
        // Unbinding needs both use cases and a provider; if any of them was never set, nothing is
        // unbound.
        if (selectedView != null && selectedVideo != null) currentProvider?.unbind(selectedView, selectedVideo)
        captureState.value = null
    }
}

/**
 * A live capture session's state; it is cleared when the capture resources are disposed.
 */
class LiveIdentityCaptureState
