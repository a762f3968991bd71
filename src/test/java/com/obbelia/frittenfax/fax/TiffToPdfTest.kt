/*
 * Writes a standard-resolution fax TIFF with a black stripe at the bottom and converts it to PDF.
 * The poppler tools then check the result: pdfinfo reads the page count, and pdftoppm renders a
 * small grayscale image whose middle pixel column is sampled.
 */
package com.obbelia.frittenfax.fax

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Ein empfangenes Fax-TIFF als PDF, von poppler zurückgelesen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TiffToPdfTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun run(vararg cmd: String): ByteArray {
        // Reads all output, with stderr merged in, before waitFor, so a full pipe cannot stall the
        // process. A non-zero exit fails the test with that output as the message.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes()
        assertEquals(String(out), 0, p.waitFor())
        return out
    }

    @Test fun standardResolutionPageFillsTheA4Height() {
        // 1100 Zeilen zu 98 dpi sind gut 11 Zoll; der schwarze Streifen liegt ganz unten.
        val tiff = tmp.newFile("in.tif").also { writeFaxTiff(it, 1728, 1100, 98) { y -> y >= 1000 } }
        val pdf = File(tmp.root, "out.pdf")
        assertEquals(1, TiffToPdf.convert(tiff, pdf))

        val info = String(run("pdfinfo", pdf.path))
        assertTrue(info, Regex("Pages:\\s+1\\n").containsMatchIn(info))
        val prefix = File(tmp.root, "page").path
        run("pdftoppm", "-r", "10", "-gray", "-singlefile", pdf.path, prefix)
        val pgm = File("$prefix.pgm").readBytes()
        // The second line of the binary PGM header holds the width and height.
        val (width, height) = String(pgm, 0, 20).split('\n')[1].split(' ').map { it.toInt() }
        // The pixel bytes are the last width * height bytes of the file, one byte per pixel.
        val pixels = pgm.copyOfRange(pgm.size - width * height, pgm.size)
        fun gray(y: Int) = pixels[y * width + width / 2].toInt() and 0xff
        // Bei 10 dpi ist die Seite 117 Pixel hoch: der Streifen bei 1000/98 bis 1100/98 Zoll.
        assertTrue(gray(106) < 60)
        assertTrue(gray(60) > 200)
        assertTrue(gray(48) > 200)
    }
}
