package com.obbelia.frittenfax.send

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxSettingsData
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.fritzbox.CapiServer

/** Ein Fax über die CAPI der Box (Stand-in): gesendet mit seinen Seiten, oder besetzt. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BoxFaxSenderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val box = Files.createTempDirectory("box").toFile()

    /** A4-PDF; auf Seite i ein schwarzes Feld, je Seite tiefer. */
    private fun pdf(pages: Int): File {
        val doc = PdfDocument()
        // A4 at 72 points per inch is 595 × 842. The box moves 300 points lower on each page: page
        // 0 covers y 100–200, page 1 covers y 400–500.
        repeat(pages) { i ->
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
            page.canvas.drawColor(Color.WHITE)
            page.canvas.drawRect(100f, 100f + i * 300, 300f, 200f + i * 300, Paint().apply { color = Color.BLACK })
            doc.finishPage(page)
        }
        return File(context.cacheDir, "job.pdf").also { f -> f.outputStream().use { doc.writeTo(it) }; doc.close() }
    }

    private fun send(number: String, pages: Int, progress: MutableList<String> = ArrayList()) =
        CapiServer(box).use { BoxFaxSender(context, "127.0.0.1", FaxSettingsData()).send(number, pdf(pages)) { progress += it } }

    @Test
    fun faxReachesTheBoxWithItsPages() {
        val progress = ArrayList<String>()
        val result = send("0301234567", 2, progress)

        assertTrue(result.toString(), result is SendResult.Sent)
        result as SendResult.Sent
        assertEquals(2, result.pages)
        assertEquals("0301234567", result.info.remoteIdent)
        // sentPages gives a count only for page-progress lines and null for others, so the last
        // count seen must be 2.
        assertEquals(2, progress.mapNotNull { JobTexts.sentPages(it) }.last())
        // Die Box hat zwei Seitenbilder; das Feld steht dort, wo das PDF es zeichnete (196 dpi).
        val images = File(box, "capi").listFiles { f -> f.name.endsWith(".png") }!!.sortedBy { it.name }.map { ImageIO.read(it) }
        assertEquals(2, images.size)
        images.forEachIndexed { i, image ->
            fun black(x: Int, y: Int) = image.getRGB(x, y) and 0xFFFFFF == 0
            // The box's middle row, 150 + 300i points, converted to 196 dpi: row 408 on page 0,
            // row 1225 on page 1. Columns scale 595 points to 1728 pixels, so x 200 maps to 580
            // and x 450 to 1306.
            val top = (150 + i * 300) * 196 / 72
            assertTrue("page ${i + 1}", black(200 * 1728 / 595, top))
            assertTrue("page ${i + 1}", !black(450 * 1728 / 595, top))
            // The same column at the other page's box height must be white, which shows that pages
            // were neither swapped nor merged.
            assertTrue("page ${i + 1}", !black(200 * 1728 / 595, (150 + (1 - i) * 300) * 196 / 72))
        }
    }

    @Test
    fun busyNumberFailsWithItsReasonAndMayBeRetried() {
        File(box, "capi.properties").writeText("busy=0309999\n")
        val result = send("0309999", 1)

        assertTrue(result.toString(), result is SendResult.Failed)
        result as SendResult.Failed
        // reason is stored as an encoded status line; decoding it must give the reference to the
        // busy reason.
        assertEquals(JobTexts.res(R.string.call_reason_busy), JobTexts.decode(result.reason))
        assertTrue(result.retryable)
        assertEquals(0, result.pages)
    }
}
