/*
 * Stand-in for the phone's PDF renderer (pdfium, native code that Robolectric doesn't have), for the tests. The
 * app's own PdfRenderer calls run against it: a document is read from its file descriptor, its pages are counted and
 * sized from their /Type /Page objects and /MediaBox, and a page "renders" by leaving the app's bitmap as it was
 * (the app erases it to white first): a blank page of the document's size.
 */
package device

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** The document: its pages' sizes in points, read when the renderer is made. */
@Implements(PdfRenderer::class)
class DevicePdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        pageSizes = Regex("/Type\\s*/Page(?!s)[^>]*").findAll(text).map { page ->
            val box = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").find(page.value)
                ?.groupValues?.drop(1)?.map { it.toDouble() }
            if (box == null) 612 to 792 else (box[2] - box[0]).toInt() to (box[3] - box[1]).toInt()
        }.toList()
    }

    @Implementation fun getPageCount(): Int = pageSizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        if (index !in pageSizes.indices) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java, from(PdfRenderer::class.java, real), from(Int::class.javaPrimitiveType, index))
    }

    /**
     * Closing does nothing, so later calls still work here, unlike PdfRenderer, which throws
     * IllegalStateException once closed.
     */
    @Implementation fun close() {}
}

/** One open page: its size from the document; rendering leaves the bitmap blank. */
@Implements(PdfRenderer.Page::class)
class DevicePdfPage {
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<DevicePdfRenderer>(renderer).pageSizes[index]
    }

    @Implementation fun getWidth(): Int = size.first
    @Implementation fun getHeight(): Int = size.second
    /**
     * Draws nothing and checks no arguments, unlike the real renderer, which paints the page's
     * content into the bitmap.
     */
    @Implementation fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}
    @Implementation fun close() {}
}
