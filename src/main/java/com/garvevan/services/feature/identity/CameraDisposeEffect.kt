package com.garvevan.services.feature.identity

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

// Marks the camera as disposed and unbinds the use cases once both the
// preview and the provider are available.
internal class CameraDisposeEffect(
    private val disposed: Ref.BooleanRef,
    private val preview: Ref.ObjectRef<Preview?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val capture: ImageCapture,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so pending camera work can see that the effect is gone.
        disposed.element = true
        // Unbinding needs both the preview and the provider; if either was never set, nothing is
        // unbound.
        preview.element?.let { provider.element?.unbind(it, capture) }
    }
}
