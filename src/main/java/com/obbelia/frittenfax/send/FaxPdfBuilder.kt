package com.obbelia.frittenfax.send

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.UserTextException
import com.obbelia.frittenfax.fax.FaxQuality
import com.obbelia.frittenfax.fax.QualityMode
import java.io.File
import kotlin.math.max

/**
 * Builds the fax PDF: the cover pages (if any), then every page of every document in order, each
 * on an A4 page at fax resolution and already in fax black and white after the document's
 * [FaxQuality].
 */
object FaxPdfBuilder {
    private const val W = CoverRenderer.W
    private const val H = CoverRenderer.H

    /** Fax resolution, 200 dpi: an A4 page is 1654 px wide. */
    private const val SCALE = 200f / 72f

    /** Width of the quality preview in pixels. */
    private const val PREVIEW_W = 800

    /** Writes [docs] after the [cover] to [out]; returns the page count. */
    fun build(context: Context, docs: List<DraftDocument>, cover: CoverSheet?, out: File, quality: FaxQuality): Int {
        out.parentFile?.mkdirs()
        val pdf = PdfDocument()
        try {
            var count = if (cover != null) CoverRenderer.render(context, cover, pdf, 1) else 0
            for (doc in docs) {
                forEachPage(doc, (W * SCALE).toInt()) { bitmap ->
                    val fax = faxBitmap(bitmap, quality)
                    count += 1
                    val page = pdf.startPage(PdfDocument.PageInfo.Builder(W, H, count).create())
                    page.canvas.drawColor(Color.WHITE)
                    page.canvas.drawBitmap(fax, null, fit(fax, W.toFloat(), H.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
                    pdf.finishPage(page)
                    fax.recycle()
                }
            }
            if (count == 0) throw UserTextException(R.string.send_err_no_pages, message = "no pages")
            out.outputStream().use { pdf.writeTo(it) }
            return count
        } finally {
            pdf.close()
        }
    }

    /** The cover alone, for its preview. */
    fun buildCoverOnly(context: Context, cover: CoverSheet, out: File) {
        build(context, emptyList(), cover, out, FaxQuality())
    }

    /** The document's first page as it will be sent at [quality]. */
    fun qualityPreview(doc: DraftDocument, quality: FaxQuality): Bitmap? {
        var first: Bitmap? = null
        forEachPage(doc, PREVIEW_W) { if (first == null) first = faxBitmap(it, quality) }
        return first
    }

    /** Renders each page of [doc] (a PDF, or one image) at [width] pixels wide on white. */
    private fun forEachPage(doc: DraftDocument, width: Int, block: (Bitmap) -> Unit) {
        if (doc.isPdf) {
            ParcelFileDescriptor.open(doc.file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    for (i in 0 until renderer.pageCount) {
                        val bitmap = renderer.openPage(i).use { page ->
                            val height = (page.height.toLong() * width / page.width).toInt().coerceAtLeast(1)
                            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                                eraseColor(Color.WHITE)
                                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            }
                        }
                        block(bitmap)
                        bitmap.recycle()
                    }
                }
            }
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(doc.file.path, bounds)
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= width) sample *= 2
            val bitmap = BitmapFactory.decodeFile(doc.file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw UserTextException(R.string.send_err_no_pages, message = "not an image: ${doc.name}")
            block(bitmap)
            bitmap.recycle()
        }
    }

    /** [bitmap] centred in a [w] × [h] area, keeping its proportions. */
    private fun fit(bitmap: Bitmap, w: Float, h: Float): RectF {
        val scale = minOf(w / bitmap.width, h / bitmap.height)
        val bw = bitmap.width * scale
        val bh = bitmap.height * scale
        return RectF((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2)
    }

    /**
     * Grey after brightness and contrast, then black and white: TEXT by a threshold, PHOTO by
     * error diffusion (Floyd–Steinberg), so shades of grey become fine dots.
     */
    private fun faxBitmap(source: Bitmap, quality: FaxQuality): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)
        val factor = 1f + quality.contrast / 100f
        val gray = FloatArray(w * h) { i ->
            val p = pixels[i]
            val a = Color.alpha(p) / 255f
            // Transparent parts count as paper.
            val luma = (0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)) * a + 255f * (1f - a)
            ((luma - 128f) * factor + 128f + quality.bright * 1.28f).coerceIn(0f, 255f)
        }
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val old = gray[i]
                val black = old < 128f
                pixels[i] = if (black) Color.BLACK else Color.WHITE
                if (quality.mode == QualityMode.PHOTO) {
                    val err = old - if (black) 0f else 255f
                    if (x + 1 < w) gray[i + 1] += err * 7 / 16
                    if (y + 1 < h) {
                        if (x > 0) gray[i + w - 1] += err * 3 / 16
                        gray[i + w] += err * 5 / 16
                        if (x + 1 < w) gray[i + w + 1] += err * 1 / 16
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
