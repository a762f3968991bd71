package com.obbelia.frittenfax.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Seiten eines PDFs lesen und bearbeitet neu schreiben: jede Seite wird gerendert, gedreht,
 * die Markierungen werden eingebrannt (geschwärzte Stellen sind danach wirklich weg).
 */
object PageEdit {
    /** Render resolution of the written pages: fax resolution, 200 dpi. */
    private const val EXPORT_SCALE = 200f / 72f

    /** Line height of text marks, in text sizes. */
    private const val LINE = 1.2f

    /** Inner margin of a stamp's frame, in text sizes. */
    private const val STAMP_PAD = 0.4f

    private const val STAMP_COLOR = 0xFFC62828.toInt()

    private inline fun <T> open(file: File, block: (PdfRenderer) -> T): T =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use(block) }

    fun pageCount(file: File): Int = open(file) { it.pageCount }

    /** Page [src] at [width] pixels wide on white; null if it cannot be rendered. */
    fun renderPage(file: File, src: Int, width: Int): Bitmap? = runCatching {
        open(file) { renderer -> renderer.openPage(src).use { render(it, width) } }
    }.getOrNull()

    private fun render(page: PdfRenderer.Page, width: Int): Bitmap {
        val height = (page.height.toLong() * width / page.width).toInt().coerceAtLeast(1)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        }
    }

    /**
     * Writes the pages of [file] as [pages] lists them (order, rotation, marks; deleted ones
     * left out) to [out]. Returns the number of pages written.
     */
    fun export(file: File, pages: List<EditPage>, out: File, signature: (String) -> Bitmap?): Int {
        val document = PdfDocument()
        var written = 0
        try {
            open(file) { renderer ->
                for (page in pages) {
                    if (page.deleted) continue
                    val (bitmap, pageW, pageH) = renderer.openPage(page.src).use { src ->
                        Triple(render(src, (src.width * EXPORT_SCALE).toInt()), src.width, src.height)
                    }
                    val turned = if (page.rot % 360 == 0) bitmap else
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(page.rot.toFloat()) }, true)
                    drawMarks(Canvas(turned), page.marks, turned.width, turned.height, signature)
                    val swap = page.rot % 180 != 0
                    written += 1
                    val info = PdfDocument.PageInfo.Builder(if (swap) pageH else pageW, if (swap) pageW else pageH, written).create()
                    val pdfPage = document.startPage(info)
                    pdfPage.canvas.drawBitmap(
                        turned, null, RectF(0f, 0f, info.pageWidth.toFloat(), info.pageHeight.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG),
                    )
                    document.finishPage(pdfPage)
                    turned.recycle()
                    if (turned !== bitmap) bitmap.recycle()
                }
            }
            out.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        return written
    }

    /** The mark after its page turned a quarter clockwise ([dir] 1) or anticlockwise (-1). */
    fun rotateMark(mark: Mark, dir: Int): Mark {
        val ink = mark.inkPoints.chunked(2).flatMap { (px, py) -> if (dir > 0) listOf(1f - py, px) else listOf(py, 1f - px) }
        return if (dir > 0) {
            mark.copy(x = 1f - mark.y - mark.h, y = mark.x, w = mark.h, h = mark.w, inkPoints = ink)
        } else {
            mark.copy(x = mark.y, y = 1f - mark.x - mark.w, w = mark.h, h = mark.w, inkPoints = ink)
        }
    }

    /** Draws [marks] onto a page of [w] x [h] pixels. */
    fun drawMarks(canvas: Canvas, marks: List<Mark>, w: Int, h: Int, signature: (String) -> Bitmap?) {
        for (mark in marks) {
            val r = RectF(mark.x * w, mark.y * h, (mark.x + mark.w) * w, (mark.y + mark.h) * h)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
            when (mark.type) {
                MarkType.REDACT -> canvas.drawRect(r, paint)
                MarkType.INK -> {
                    val path = Path()
                    mark.inkPoints.chunked(2).forEachIndexed { i, (px, py) ->
                        val x = r.left + px * r.width(); val y = r.top + py * r.height()
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    canvas.drawPath(path, paint.stroke(maxOf(2f, w * 0.004f)))
                }
                MarkType.CHECK -> {
                    val path = Path().apply {
                        moveTo(r.left + r.width() * 0.1f, r.top + r.height() * 0.55f)
                        lineTo(r.left + r.width() * 0.4f, r.top + r.height() * 0.85f)
                        lineTo(r.left + r.width() * 0.9f, r.top + r.height() * 0.15f)
                    }
                    canvas.drawPath(path, paint.stroke(minOf(r.width(), r.height()) * 0.12f))
                }
                MarkType.CROSS -> {
                    paint.stroke(minOf(r.width(), r.height()) * 0.12f)
                    canvas.drawLine(r.left, r.top, r.right, r.bottom, paint)
                    canvas.drawLine(r.right, r.top, r.left, r.bottom, paint)
                }
                MarkType.SIGNATURE -> mark.signatureId?.let(signature)?.let {
                    canvas.drawBitmap(it, null, r, Paint(Paint.FILTER_BITMAP_FLAG))
                }
                MarkType.TEXT, MarkType.STAMP -> drawText(canvas, mark, r, paint)
            }
        }
    }

    private fun Paint.stroke(width: Float) = apply {
        style = Paint.Style.STROKE
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private fun drawText(canvas: Canvas, mark: Mark, r: RectF, paint: Paint) {
        val lines = mark.text.split('\n')
        val pad = if (mark.type == MarkType.STAMP) STAMP_PAD else 0f
        // The text size that fills the box's height, smaller if the longest line would not fit its width.
        val size = minOf(r.height() / (LINE * lines.size + 2 * pad), r.width() / (emWidth(lines) + 2 * pad))
        if (mark.type == MarkType.STAMP) {
            paint.color = STAMP_COLOR
            canvas.drawRoundRect(r, size * 0.3f, size * 0.3f, Paint(paint).stroke(size * 0.12f))
            paint.isFakeBoldText = true
        }
        paint.textSize = size
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, r.left + pad * size, r.top + pad * size + LINE * size * (i + 1) - 0.25f * size, paint)
        }
    }

    /** Width of the longest line in text sizes. */
    private fun emWidth(lines: List<String>): Float {
        val paint = Paint().apply { textSize = 100f }
        return lines.maxOf { paint.measureText(it) } / 100f
    }

    /**
     * A text or stamp mark for [text] at [size] (text size as a fraction of the page height),
     * its box fitted to the text; [aspect] is the page's width / height.
     */
    fun sizedText(type: MarkType, text: String, size: Float, aspect: Float): Mark {
        val lines = text.split('\n')
        val pad = if (type == MarkType.STAMP) STAMP_PAD else 0f
        return Mark(
            type, 0f, 0f,
            w = (emWidth(lines) + 2 * pad) * size / aspect,
            h = (LINE * lines.size + 2 * pad) * size,
            text = text,
        )
    }

    /** [mark] with new [text], at the same place and text size. */
    fun withText(mark: Mark, text: String, aspect: Float): Mark {
        val pad = if (mark.type == MarkType.STAMP) STAMP_PAD else 0f
        val size = mark.h / (LINE * mark.text.split('\n').size + 2 * pad)
        return sizedText(mark.type, text, size, aspect).copy(x = mark.x, y = mark.y)
    }
}
