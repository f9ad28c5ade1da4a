/*
 * Loads an image from a content Uri on the IO dispatcher, shrinks it and returns it as a
 * single-line Base64 JPEG string. The Uri is opened twice: first only to read dimensions, then for
 * the downsampled decode.
 */
package com.garvevan.services.feature.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encodeSupportImage(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth !in 1..20_000 || bounds.outHeight !in 1..20_000) {
            error("اختر صورة صالحة بحجم مناسب")
        }
        var sample = 1
        // Doubles the sample factor until the longer side fits 1280; e.g. 4000 px gives 2000 at 2,
        // then 1000 at 4, so sample is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalArgumentException("تعذر قراءة الصورة")
        val output = ByteArrayOutputStream()
        try {
            // Step down the JPEG quality until the output fits within 512 KB.
            listOf(85, 70, 55, 40).any { quality ->
                output.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                output.size() <= 512 * 1024
            }
        } finally { bitmap.recycle() }
        // The any call stops at the first quality that fits; this rejects the image only when even
        // quality 40 exceeds 512 KB.
        if (output.size() > 512 * 1024) error("الصورة كبيرة. اختر صورة أصغر")
        Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }
