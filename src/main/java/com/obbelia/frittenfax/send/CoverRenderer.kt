package com.obbelia.frittenfax.send

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.formatFaxDate

/**
 * Das Deckblatt auf A4-Seiten: oben Absenderblock und Logo, dann Empfänger, Absender, Datum und
 * Betreff, darunter die Nachricht; passt sie nicht auf eine Seite, läuft sie auf Folgeseiten
 * weiter. Die Fußzeile steht auf jeder Deckblattseite.
 */
object CoverRenderer {
    const val W = 595
    const val H = 842
    private const val MARGIN = 56f
    private const val LINE = 15f
    private const val LOGO_W = 160f
    private const val LOGO_H = 80f

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = Color.BLACK }
    private val bold = Paint(text).apply { typeface = Typeface.DEFAULT_BOLD }
    private val title = Paint(bold).apply { textSize = 26f }
    private val small = Paint(text).apply { textSize = 8f }

    /** Number of pages the cover takes. */
    fun pageCount(context: Context, cover: CoverSheet): Int = layout(cover).size

    /** Writes the cover pages into [doc], numbered from [firstPage]; returns their count. */
    fun render(context: Context, cover: CoverSheet, doc: PdfDocument, firstPage: Int): Int {
        val pages = layout(cover)
        pages.forEachIndexed { index, lines ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, firstPage + index).create())
            page.canvas.drawColor(Color.WHITE)
            var y = if (index == 0) drawHead(context, page.canvas, cover) else MARGIN + LINE
            for (line in lines) {
                page.canvas.drawText(line, MARGIN, y, text)
                y += LINE
            }
            drawFooter(page.canvas, cover)
            doc.finishPage(page)
        }
        return pages.size
    }

    private fun companyLines(cover: CoverSheet) = cover.coverCompany.lines().filter { it.isNotBlank() }

    private fun footerLines(cover: CoverSheet) =
        cover.coverFooterText.lines().filter { it.isNotBlank() }.flatMap { wrap(it, small, W - 2 * MARGIN) }

    /** Top of the message on the first page: below the sender block, title and the four rows. */
    private fun headHeight(cover: CoverSheet): Float =
        MARGIN + maxOf(companyLines(cover).size * LINE, LOGO_H) + 50f + 4 * LINE + 30f

    private fun drawHead(context: Context, canvas: Canvas, cover: CoverSheet): Float {
        var y = MARGIN + LINE
        companyLines(cover).forEachIndexed { i, line ->
            canvas.drawText(line, MARGIN, y, if (i == 0) bold else text)
            y += LINE
        }
        cover.coverLogo?.takeIf { it.isFile }?.let { file ->
            BitmapFactory.decodeFile(file.path)?.let { logo ->
                val scale = minOf(LOGO_W / logo.width, LOGO_H / logo.height)
                val w = logo.width * scale
                val h = logo.height * scale
                canvas.drawBitmap(logo, null, RectF(W - MARGIN - w, MARGIN, W - MARGIN, MARGIN + h), Paint(Paint.FILTER_BITMAP_FLAG))
            }
        }
        y = MARGIN + maxOf(companyLines(cover).size * LINE, LOGO_H) + 40f
        canvas.drawText(context.getString(R.string.cover_title), MARGIN, y, title)
        y += 10f + LINE
        val rows = listOf(
            R.string.cover_to to cover.recipient,
            R.string.cover_from to cover.senderCommId,
            R.string.cover_date to formatFaxDate(context, System.currentTimeMillis()),
            R.string.cover_subject to cover.subject,
        )
        for ((label, value) in rows) {
            canvas.drawText(context.getString(label), MARGIN, y, bold)
            canvas.drawText(value, MARGIN + 90f, y, text)
            y += LINE
        }
        canvas.drawLine(MARGIN, y, W - MARGIN, y, text)
        return headHeight(cover)
    }

    private fun drawFooter(canvas: Canvas, cover: CoverSheet) {
        val lines = footerLines(cover)
        var y = H - MARGIN - (lines.size - 1) * 10f
        for (line in lines) {
            canvas.drawText(line, MARGIN, y, small)
            y += 10f
        }
    }

    /** The message's lines, split into pages: the first below the head, the rest from the top. */
    private fun layout(cover: CoverSheet): List<List<String>> {
        val lines = cover.message.lines().flatMap { if (it.isBlank()) listOf("") else wrap(it, text, W - 2 * MARGIN) }
        val bottom = H - MARGIN - footerLines(cover).size * 10f - LINE
        val first = ((bottom - headHeight(cover)) / LINE).toInt().coerceAtLeast(1)
        val next = ((bottom - MARGIN) / LINE).toInt().coerceAtLeast(1)
        val pages = mutableListOf(lines.take(first))
        var rest = lines.drop(first)
        while (rest.isNotEmpty()) {
            pages += rest.take(next)
            rest = rest.drop(next)
        }
        return pages
    }

    /** Word wrap of one paragraph to [width] points; over-long words are cut. */
    private fun wrap(paragraph: String, paint: Paint, width: Float): List<String> {
        val out = mutableListOf<String>()
        var line = ""
        for (word in paragraph.trimEnd().split(' ')) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(candidate) <= width) {
                line = candidate
                continue
            }
            if (line.isNotEmpty()) out += line
            var w = word
            while (paint.measureText(w) > width && w.length > 1) {
                var n = w.length - 1
                while (n > 1 && paint.measureText(w, 0, n) > width) n--
                out += w.substring(0, n)
                w = w.substring(n)
            }
            line = w
        }
        if (line.isNotEmpty()) out += line
        return out
    }
}
