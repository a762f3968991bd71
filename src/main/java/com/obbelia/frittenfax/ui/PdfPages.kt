package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Ein geöffnetes PDF für die Anzeige: Seitenzahl, Seitenverhältnisse und jede Seite als Bitmap.
 * PdfRenderer erlaubt nur eine offene Seite zugleich, daher ist alles synchronisiert.
 */
class PdfPages private constructor(
    private val fd: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
) {
    val pageCount: Int = renderer.pageCount

    /** Breite durch Höhe je Seite. */
    val aspectRatios: List<Float> =
        (0 until pageCount).map { i -> renderer.openPage(i).use { it.width.toFloat() / it.height } }

    private var closed = false

    /** Seite [index] [widthPx] breit auf weißem Grund; null, wenn das PDF schon geschlossen ist. */
    @Synchronized
    fun render(index: Int, widthPx: Int): Bitmap? {
        if (closed) return null
        return renderer.openPage(index).use { page ->
            val height = (page.height * widthPx.toFloat() / page.width).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        renderer.close()
        fd.close()
    }

    companion object {
        /** Öffnet [file]; eine IOException, wenn es kein lesbares PDF ist. */
        fun open(file: File): PdfPages {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = try {
                PdfRenderer(fd)
            } catch (e: Exception) {
                fd.close()
                throw e
            }
            return PdfPages(fd, renderer)
        }
    }
}
