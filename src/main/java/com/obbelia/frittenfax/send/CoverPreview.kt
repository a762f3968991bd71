package com.obbelia.frittenfax.send

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Renders the cover page as a bitmap from the same [FaxPdfBuilder] output that produces the
 * fax itself, using the platform [PdfRenderer]. Returns null if anything fails.
 *
 * Blocking (render + IO) — call off the main thread.
 */
object CoverPreview {

    /**
     * widthPx must be positive, otherwise createBitmap throws and the result is null.
     */
    fun render(context: Context, cover: CoverSheet, widthPx: Int = 900): Bitmap? =
        runCatching {
            val pdf = File(context.cacheDir, "preview/cover_preview.pdf")
            try {
                FaxPdfBuilder.buildCoverOnly(context, cover, pdf)
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        renderer.openPage(0).use { page ->
                            val height = (widthPx.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                            // Height keeps the page ratio, e.g. 900 × 842 / 595 = 1273 px for an
                            // A4 page.
                            val bmp = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888)
                            // Rendering does not fill the background, so the bitmap is cleared to
                            // paper white first.
                            bmp.eraseColor(Color.WHITE)
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            bmp
                        }
                    }
                }
            } finally {
                // The temporary PDF is removed even when building or rendering fails.
                pdf.delete()
            }
        }.getOrNull()
}
