/*
 * Turns a raw camera file into the File that model.encrypt returns for upright JPEG bytes, plus a
 * smaller preview bitmap. uprightBitmap decodes with power-of-two subsampling and applies the EXIF
 * rotation. run compresses that result, scales the preview from it, and deletes the raw file even
 * when a step throws.
 */
package com.garvevan.services.feature.identity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

internal class KycCapturedImageStep(
    private val raw: File,
    private val model: KycViewModel
) {
    fun run(): Pair<File, Bitmap> {
        try {
            val rotated = uprightBitmap(raw)
            // The full upright bitmap is compressed at quality 86 before any scaling, so the bytes
            // passed to encrypt keep the decoded resolution.
            val upright = ByteArrayOutputStream().also { rotated.compress(Bitmap.CompressFormat.JPEG, 86, it) }.toByteArray()
            // Preview is limited to 960 px on the longer side
            val scale = (960f / max(rotated.width, rotated.height)).coerceAtMost(1f)
            // Example: 2400x1800 gives scale 0.4 and a 960x720 preview; each side is kept at least
            // 1 px.
            val preview = Bitmap.createScaledBitmap(rotated, (rotated.width * scale).toInt().coerceAtLeast(1), (rotated.height * scale).toInt().coerceAtLeast(1), true)
            // Only a distinct source is recycled, since an unscaled preview can be the same
            // bitmap.
            if (preview !== rotated) rotated.recycle()
            return model.encrypt(upright) to preview
        } finally {
            raw.delete()
        }
    }
}

/** Decodes a captured photo at most 2400 px a side and turns it upright by its EXIF orientation. */
internal fun uprightBitmap(raw: File): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(raw.path, bounds)
    // Subsample until both sides fit within 2400 px
    val decode = BitmapFactory.Options().apply { inSampleSize = 1 }
    // Example: 5000x3000 tries sizes 1 and 2, then stops at 4, decoding about 1250x750.
    while (bounds.outWidth / decode.inSampleSize > 2400 || bounds.outHeight / decode.inSampleSize > 2400) decode.inSampleSize *= 2
    val decoded = BitmapFactory.decodeFile(raw.path, decode) ?: error("تعذر قراءة الصورة")
    val rotation = when (ExifInterface(raw.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    return if (rotation == 0f) decoded else {
        val matrix = Matrix().apply { postRotate(rotation) }
        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { if (it !== decoded) decoded.recycle() }
    }
}
