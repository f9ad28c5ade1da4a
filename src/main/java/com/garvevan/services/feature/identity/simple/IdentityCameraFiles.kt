package com.garvevan.services.feature.identity.simple

import android.graphics.Bitmap
import com.garvevan.services.feature.identity.uprightBitmap
import java.io.File

internal object IdentityCameraFiles {
    /**
     * Writes the captured photo to dst as an upright JPEG (quality 86, at most 2400 px a side), the
     * same preparation as the KYC photo step without its encryption and preview.
     */
    fun photo(src: File, dst: File) {
        val upright = uprightBitmap(src)
        try {
            dst.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 86, it) }
        } finally {
            upright.recycle()
        }
    }
}
