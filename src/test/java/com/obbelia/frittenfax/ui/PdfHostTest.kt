/*
 * Checks the app's PDF handling against tools outside it. The PDF that writeA4Pdf makes from a
 * photo is inspected by poppler's pdfinfo and pdftoppm, which run as host processes through run. A
 * two-page PDF built with PDFBox is counted by countPages and drawn by renderThumbnail. Both tests
 * draw a known black area and then sample single pixels of the rendered result, so a page that is
 * misplaced, flipped or wrongly scaled gives a wrong gray or colour value. ProcessBuilder looks up
 * the bare command names, so pdfinfo and pdftoppm have to be on the host's path.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.send.DraftDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** PDF under the host: the app's own writer read back by poppler, and another tool's PDF rendered by the app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PdfHostTest {
    /**
     * Stdout and stderr come back merged. A non-zero exit code fails the test with that output as
     * the message. The output is read to its end before waitFor, so a tool that writes a lot
     * cannot stall on a full pipe.
     */
    private fun run(vararg cmd: String): ByteArray {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes()
        assertEquals(String(out), 0, p.waitFor())
        return out
    }

    @Test
    fun photoBecomesOneA4PageShowingIt() {
        // A photo whose left half is black.
        val photo = Bitmap.createBitmap(800, 1131, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.WHITE)
            drawRect(0f, 0f, 400f, 1131f, Paint().apply { color = Color.BLACK })
        }
        // writeA4Pdf returns a nullable File, and the !! turns a null result into an immediate
        // failure.
        val pdf = writeA4Pdf(ApplicationProvider.getApplicationContext(), photo)!!

        val info = String(run("pdfinfo", pdf.path))
        assertTrue(info, Regex("Pages:\\s+1\\n").containsMatchIn(info))
        // 595 x 842 pt is A4 (210 x 297 mm at 72 pt per inch), rounded, so the page is A4 whatever
        // the photo's pixel size.
        assertTrue(info, info.contains("Page size:       595 x 842 pts"))

        // 10 dpi gives an 83 x 117 gray image.
        val prefix = File(pdf.parentFile, "page").path
        // -singlefile writes prefix.pgm without a page number, and -gray makes a binary PGM with
        // one byte per pixel. 595 / 72 * 10 = 82.6 and 842 / 72 * 10 = 116.9 round up to 83 and
        // 117.
        run("pdftoppm", "-r", "10", "-gray", "-singlefile", pdf.path, prefix)
        val pgm = File("$prefix.pgm").readBytes()
        // The PGM header is three text lines: magic, "width height", maximum value. header[1]
        // therefore holds the size, and the first 20 bytes cover all three lines for a page this
        // small.
        val header = String(pgm, 0, 20).split('\n')
        val width = header[1].split(' ')[0].toInt()
        // The pixels are the last width * height bytes, which skips the header without working out
        // its length.
        val pixels = pgm.copyOfRange(pgm.size - width * header[1].split(' ')[1].toInt(), pgm.size)
        fun gray(x: Int, y: Int) = pixels[y * width + x].toInt() and 0xff
        // x = 20 is in the left, black half. x = width - 20, which is 63 for a width of 83, is in
        // the white right half. The limits 40 and 215 leave room for gray from scaling at the
        // edges.
        assertTrue(gray(20, 60) < 40)
        assertTrue(gray(width - 20, 60) > 215)
    }

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun otherToolsPdfRendersIntoTheThumbnail() {
        // Two A4 pages from PDFBox; the first is black in its bottom-right quarter.
        val file = tmp.newFile("other.pdf")
        PDDocument().use { doc ->
            repeat(2) { doc.addPage(PDPage(PDRectangle.A4)) }
            // PDF coordinates start at the bottom-left, so x from 297.5 to 595 and y from 0 to 421
            // fill the lower right quarter of the page.
            PDPageContentStream(doc, doc.getPage(0)).use { it.addRect(297.5f, 0f, 297.5f, 421f); it.fill() }
            doc.save(file)
        }
        val doc = DraftDocument(file, "other", true, 2)
        assertEquals(2, countPages(doc))
        // The height matches A4's shape: 240 * 841.89 / 595.28 = 339.4, rounded down to 339.
        val thumb = renderThumbnail(doc, EditPage(0), 240)!!
        assertEquals(240, thumb.width)
        assertEquals(339, thumb.height)
        // (180, 260) lies right of 120 and below 169 in bitmap coordinates, so it is inside the
        // black quarter. The two white points in the top half show that the y axis was flipped
        // correctly between PDF and bitmap.
        assertEquals(Color.BLACK, thumb.getPixel(180, 260))
        assertEquals(Color.WHITE, thumb.getPixel(60, 80))
        assertEquals(Color.WHITE, thumb.getPixel(180, 80))
    }
}
