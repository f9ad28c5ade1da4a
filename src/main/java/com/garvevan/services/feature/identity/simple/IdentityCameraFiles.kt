package com.garvevan.services.feature.identity.simple

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File

internal object IdentityCameraFiles {
    /**
     * Writes the captured photo to dst as an upright JPEG (quality 86, at most 2400 px a side), the
     * same preparation as the KYC photo step without its encryption and preview.
     */
    fun photo(src: File, dst: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        val decode = BitmapFactory.Options().apply { inSampleSize = 1 }
        while (bounds.outWidth / decode.inSampleSize > 2400 || bounds.outHeight / decode.inSampleSize > 2400) decode.inSampleSize *= 2
        val decoded = BitmapFactory.decodeFile(src.path, decode) ?: error("تعذر قراءة الصورة")
        val rotation = when (ExifInterface(src.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val upright = if (rotation == 0f) decoded else {
            val matrix = Matrix().apply { postRotate(rotation) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { if (it !== decoded) decoded.recycle() }
        }
        try {
            dst.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 86, it) }
        } finally {
            upright.recycle()
        }
    }
}
