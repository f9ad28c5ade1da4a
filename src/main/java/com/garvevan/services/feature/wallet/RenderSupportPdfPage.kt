/*
 * Renders one page of a Base64-encoded PDF to a bitmap. PdfRenderer needs a seekable file
 * descriptor, so the bytes go to a temporary cache file that is deleted in finally. The page count
 * is returned alongside the bitmap so callers can bound paging.
 */
package com.garvevan.services.feature.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.compose.runtime.MutableIntState
import java.io.File

internal suspend fun renderSupportPdfPage(
    context: Context,
    data: String,
    pageIndex: MutableIntState
): Pair<Bitmap, Int> {
    val temp = File.createTempFile("support-pdf-", ".pdf", context.cacheDir)
    return try {
        temp.writeBytes(Base64.decode(data, Base64.DEFAULT))
        ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val total = renderer.pageCount
                // An out-of-range index is clamped without updating pageIndex, e.g. 7 on a 3-page
                // file renders page 2.
                renderer.openPage(pageIndex.intValue.coerceIn(0, total - 1)).use { page ->
                    val scale = 1_200f / maxOf(page.width, page.height)
                    val bitmap = Bitmap.createBitmap(
                        (page.width * scale).toInt().coerceAtLeast(1),
                        (page.height * scale).toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    // Pages without their own background would otherwise render onto transparent
                    // pixels.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    Pair(bitmap, total)
                }
            }
        }
    } finally {
        temp.delete()
    }
}
