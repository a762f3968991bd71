package com.obbelia.frittenfax.fax

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.io.File

/**
 * Seiten eines Fax-TIFFs (über NativeFax) als PDF-Datei zusammensetzen.
 */
object TiffToPdf {
    // A4 bei 72 dpi: 595 x 842 Punkt
    private const val PAGE_W = 595
    private const val PAGE_H = 842

    /** Schreibt [pdf] und liefert die Seitenzahl; 0 = nichts Lesbares im TIFF. */
    fun convert(tiff: File, pdf: File): Int {
        // info[0] is the width in pixels, info[2] the page count, info[1] and info[3] the vertical
        // and horizontal resolution in dpi.
        val info = NativeFax.tiffInfo(tiff.path) ?: return 0
        val width = info[0]
        val pages = info[2]
        // Standard resolution has half as many lines per inch as fine: each line stands taller.
        val aspect = info[3].toFloat() / info[1]
        if (width <= 0 || pages <= 0) return 0
        // Rows are padded to whole bytes: width 1728 gives 216 bytes.
        val rowBytes = (width + 7) / 8
        val document = PdfDocument()
        var written = 0
        try {
            for (index in 0 until pages) {
                // Unreadable pages are skipped. PDF page numbers count only written pages, so they
                // stay consecutive.
                val bits = NativeFax.readBilevelPage(tiff.path, index) ?: continue
                // A trailing partial row is dropped.
                val height = bits.size / rowBytes
                if (height <= 0) continue
                val bitmap = bitmapOf(bits, width, height, rowBytes)
                try {
                    written += 1
                    val page = document.startPage(
                        PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, written).create(),
                    )
                    page.canvas.drawColor(Color.WHITE)
                    // Breite füllen, Höhe nach Seitenverhältnis und Auflösung, höchstens die Seitenhöhe.
                    val scaledHeight = (height * (PAGE_W.toFloat() / width) * aspect)
                        .coerceAtMost(PAGE_H.toFloat())
                    page.canvas.drawBitmap(
                        bitmap, null, RectF(0f, 0f, PAGE_W.toFloat(), scaledHeight), Paint(Paint.FILTER_BITMAP_FLAG),
                    )
                    document.finishPage(page)
                } finally {
                    // Eine Faxseite ist ein großes Bitmap; sofort freigeben.
                    bitmap.recycle()
                }
            }
            // No file is written without pages, and 0 is returned.
            if (written > 0) {
                pdf.parentFile?.mkdirs()
                pdf.outputStream().use { document.writeTo(it) }
            }
        } finally {
            document.close()
        }
        return written
    }

    /** 1 Bit pro Pixel, MSB zuerst, zeilenweise in ein ARGB8888-Bitmap. */
    private fun bitmapOf(bits: ByteArray, width: Int, height: Int, rowBytes: Int): Bitmap {
        // One Int per pixel: 1728 x 2200 is about 3.8 million Ints, roughly 15 MB.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val row = y * rowBytes
            for (x in 0 until width) {
                // Example: x = 10 reads byte 1 of the row, shifted right by 5.
                val bit = (bits[row + x / 8].toInt() shr (7 - x % 8)) and 1
                // Faxregel: 1 = schwarz, 0 = weiß.
                pixels[y * width + x] = if (bit == 1) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }
}
