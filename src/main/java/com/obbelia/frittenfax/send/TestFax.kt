/*
 * Builds a one-page PDF and queues it as an ordinary fax job to the configured test number. queue
 * rejects a test number without digits or one that matches the calling or ident number, using
 * same, which compares normalized forms. It then draws the page with writePage into the outbox PDF
 * folder, adds a single-attempt FaxJob to Outbox and notifies OutboxScheduler. The PDF is written
 * before the job is stored, because the job only records the file name.
 */
package com.obbelia.frittenfax.send

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.ui.formatFaxDate
import java.io.File

/** Das Testfax: eine Seite an die eingestellte Testnummer, über die normale Warteschlange. */
object TestFax {
    enum class Result { QUEUED, NO_NUMBER, NO_SECOND, SAME }

    /** Prüft die Testnummer und reiht das Testfax ein. */
    fun queue(context: Context, settings: FaxSettingsData): Result {
        val test = settings.testNumber.trim()
        // A blank or digit-free entry returns NO_NUMBER before any file is written.
        if (test.none(Char::isDigit)) return Result.NO_NUMBER
        // An die eigene Absendernummer kann die Box nicht faxen; ebenso wenig an die eigene Faxkennung.
        if (same(test, settings.callingNumber, settings)) return Result.SAME
        if (same(test, settings.identNumber, settings)) return Result.NO_SECOND

        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // The millisecond timestamp in the name gives test faxes queued at different moments
        // separate files.
        val pdf = File(Outbox.pdfDir(app), "testfax_$now.pdf")
        pdf.parentFile?.mkdirs()
        writePage(app, settings, now, pdf)
        // The dialled number is the dial prefix plus only digits and '+', so a test entry of "030
        // 12-34" with prefix "0" becomes "00301234"; displayNumber keeps the typed form, and
        // maxAttempts 1 means a failed test is not retried.
        val job = FaxJob(
            number = settings.dialPrefix + test.filter { it.isDigit() || it == '+' },
            displayNumber = test,
            recipientName = app.getString(R.string.testfax_recipient),
            subject = app.getString(R.string.testfax_recipient),
            pageCount = 1,
            pdfName = pdf.name,
            maxAttempts = 1,
        )
        Outbox(app).add(listOf(job))
        // The scheduler is told only after the job has been stored.
        OutboxScheduler.onJobsAdded(app)
        return Result.QUEUED
    }

    private fun same(a: String, b: String, settings: FaxSettingsData): Boolean {
        // An unset comparison number with no digits never counts as a match.
        if (b.none(Char::isDigit)) return false
        // If normalize gives null, only the digits are compared, so "030-1234" and "0301234" then
        // count as equal.
        val na = FaxNumbers.normalize(a, settings.countryCode, settings.dialPrefix) ?: a.filter(Char::isDigit)
        val nb = FaxNumbers.normalize(b, settings.countryCode, settings.dialPrefix) ?: b.filter(Char::isDigit)
        return na == nb
    }

    private fun writePage(context: Context, settings: FaxSettingsData, now: Long, out: File) {
        val doc = PdfDocument()
        try {
            // 595 by 842 points is an A4 page at 72 points per inch.
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 36f; typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14f; color = Color.BLACK }
            page.canvas.drawText(context.getString(R.string.testfax_recipient), 56f, 120f, title)
            page.canvas.drawText(context.getString(R.string.testfax_text), 56f, 170f, text)
            page.canvas.drawText(formatFaxDate(context, now), 56f, 195f, text)
            if (settings.identNumber.isNotBlank()) page.canvas.drawText(settings.identNumber, 56f, 220f, text)
            doc.finishPage(page)
            out.outputStream().use { doc.writeTo(it) }
        } finally {
            // The document is closed even when writing fails; the exception then leaves queue, so
            // no job is added.
            doc.close()
        }
    }
}
