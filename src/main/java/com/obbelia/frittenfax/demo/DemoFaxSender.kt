/*
 * Simulates a successful send: send reports a preparing text, then one progress text per PDF page
 * with pageMs of sleep after each. It returns SendResult.Sent with the page count unless cancel()
 * has been called.
 */
package com.obbelia.frittenfax.demo

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.send.CallInfo
import com.obbelia.frittenfax.send.FaxSender
import com.obbelia.frittenfax.send.JobText
import com.obbelia.frittenfax.send.JobTexts
import com.obbelia.frittenfax.send.SendResult
import java.io.File

/** Sender des Demo-Zugangs: wählt nicht, sondern spielt einen gelungenen Versand Seite für Seite durch. */
class DemoFaxSender(private val pageMs: Long = 1_000) : FaxSender {
    /**
     * Written by cancel(), which may run on another thread while send sleeps. It is checked before
     * each page and once after the loop, so a cancel takes effect within one pageMs.
     */
    @Volatile
    private var cancelled = false

    override fun cancel() {
        cancelled = true
    }

    override fun send(number: String, pdf: File, onProgress: (String) -> Unit): SendResult {
        // A path that is not a file counts as one page, and countPages also floors a zero page
        // count at 1.
        val pages = if (pdf.isFile) countPages(pdf) else 1
        onProgress(JobTexts.of(R.string.call_preparing))
        for (page in 1..pages) {
            if (cancelled) return SendResult.Cancelled
            onProgress(JobTexts.encode(JobText.Plural("call_sending", pages, listOf(JobText.Num(page.toLong()), JobText.Num(pages.toLong())))))
            Thread.sleep(pageMs)
        }
        if (cancelled) return SendResult.Cancelled
        // The third value is pages × pageMs / 1000 in integer division, so 3 pages at the default
        // 1000 ms give 3.
        return SendResult.Sent(pages, CallInfo("DEMO", 14400, (pages * pageMs / 1000).toInt(), "Demo"))
    }

    private fun countPages(pdf: File): Int =
        ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { PdfRenderer(it).use { r -> r.pageCount } }
            .coerceAtLeast(1)
}
