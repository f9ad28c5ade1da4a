package com.garvevan.services.feature.identity

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import org.json.JSONObject

// Hands the saved photo to the caller under the field's key; on failure the
// partial file is removed and an error message is reported instead.
internal class ImageSaveCallback(
    private val onCaptured: (String, File) -> Unit,
    private val field: JSONObject,
    private val target: File,
    private val taking: MutableState<Boolean>,
    private val onFailure: (String) -> Unit,
) : ImageCapture.OnImageSavedCallback {

    /**
     * Clearing the flag before the callback lets a capture be taken again even if the callback
     * throws or starts another capture.
     */
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        taking.value = false
        onCaptured(field.getString("key"), target)
    }

    override fun onError(e: ImageCaptureException) {
        // A failed save may leave a partial file, so it is removed before the failure is reported.
        target.delete()
        taking.value = false
        onFailure("تعذر التقاط الصورة. حاول مجددًا.")
    }
}
