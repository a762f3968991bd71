package com.obbelia.frittenfax.companion

import android.content.Context
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.send.SendResult
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.companion.CompanionPc

/** Ein Fax über den gekoppelten PC (Stand-in): hochgeladen, gesendet, mit Sendebericht; oder besetzt. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanionFaxSenderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dir = Files.createTempDirectory("pc").toFile().apply {
        File(this, "pc.properties").writeText("fail.numbers=0309999\n")
    }
    private val pc = CompanionPc(dir, pageMs = 20)

    @After
    fun stop() = pc.close()

    private fun pdf(pages: Int): File {
        val doc = PdfDocument()
        repeat(pages) { i ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
            page.canvas.drawColor(Color.WHITE)
            doc.finishPage(page)
        }
        return File(context.cacheDir, "job.pdf").also { f -> f.outputStream().use { doc.writeTo(it) }; doc.close() }
    }

    private fun send(number: String, progress: MutableList<String>): Pair<FaxJob, SendResult> {
        runBlocking { Companion.pair(context, PairOffer.fromCode("127.0.0.1:${pc.port}", pc.newCode())) }
        val job = FaxJob(number = number, route = "pc")
        Outbox(context).add(listOf(job))
        return job to CompanionFaxSender(context, job, pollMs = 20).send(number, pdf(2)) { progress += it }
    }

    @Test
    fun faxGoesThroughThePcWithItsReport() {
        val progress = ArrayList<String>()
        val (job, result) = send("0301234567", progress)

        assertTrue(result.toString(), result is SendResult.Sent)
        assertEquals(2, (result as SendResult.Sent).pages)
        assertTrue(progress.toString(), progress.size >= 2)
        // Der PC hat das PDF, das Handy den Bericht des PCs.
        val stored = File(dir, "faxes").listFiles()!!.single()
        assertArrayEquals(File(context.cacheDir, "job.pdf").readBytes(), File(stored, "fax.pdf").readBytes())
        val done = Outbox(context).get(job.id)!!
        assertEquals(stored.name, done.pcJobId)
        val report = File(Outbox.pdfDir(context), done.reportName)
        assertArrayEquals(File(stored, "report.pdf").readBytes(), report.readBytes())
    }

    @Test
    fun busyLineComesBackAsFailureFromThePc() {
        val (_, result) = send("0309999", ArrayList())

        assertTrue(result.toString(), result is SendResult.Failed)
        assertTrue((result as SendResult.Failed).reason, result.reason.contains("besetzt"))
        assertTrue(!result.retryable)
    }

    @Test
    fun cancelDuringTheUploadStillStopsTheJobOnThePc() {
        CompanionPc(dir, pageMs = 1000).use { slow ->
            runBlocking { Companion.pair(context, PairOffer.fromCode("127.0.0.1:${slow.port}", slow.newCode())) }
            val job = FaxJob(number = "0301234567", route = "pc")
            Outbox(context).add(listOf(job))
            lateinit var sender: CompanionFaxSender
            sender = CompanionFaxSender(context, job, pollMs = 20)

            assertEquals(SendResult.Cancelled, sender.send(job.number, pdf(1)) { sender.cancel() })
            val target = runBlocking { Companion.currentTarget(context) }!!
            val id = Outbox(context).get(job.id)!!.pcJobId
            assertEquals("cancelled", Companion.client.request(target, "GET", "faxes/$id").json().optString("state"))
        }
    }
}
