/*
 * Checks FaxPdfBuilder under Robolectric. PDFs drawn with PDFBox and PNGs written from a Bitmap
 * are joined behind an optional cover page, then rendered back with PageEdit and sampled at
 * fractions of the page size. Two helpers read pixels: dark compares one pixel's red channel with
 * 60, and black measures the share below 128 in a 40 × 40 block. qualityPreview is used to compare
 * photo dithering with text thresholding.
 */
package com.obbelia.frittenfax.send

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.edit.PageEdit
import com.obbelia.frittenfax.fax.FaxQuality
import com.obbelia.frittenfax.fax.QualityMode
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FaxPdfBuilderTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each access asks ApplicationProvider for the context again.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Two A4 pages: page 0 black in the top half, page 1 black in the bottom half. */
    private fun pdf(): DraftDocument {
        val file = tmp.newFile("doc.pdf")
        PDDocument().use { doc ->
            for (i in 0..1) {
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    // PDFBox places y = 0 at the bottom of the page. So y 421 fills the upper half
                    // of page 0, and y 0 fills the lower half of page 1, each about half of A4's
                    // height.
                    it.addRect(0f, if (i == 0) 421f else 0f, 595f, 421f)
                    it.fill()
                }
            }
            doc.save(file)
        }
        return DraftDocument(file, "doc.pdf", true, 2)
    }

    /** An image, mid grey on the left half, black on the right half. */
    private fun image(): DraftDocument {
        val bitmap = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888)
        // Column 100 splits the 200-pixel width: grey 128 on the left, black on the right.
        for (y in 0 until 280) for (x in 0 until 200) bitmap.setPixel(x, y, if (x < 100) Color.rgb(128, 128, 128) else Color.BLACK)
        val file = tmp.newFile("photo.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return DraftDocument(file, "photo.png", false, 1)
    }

    /**
     * Samples one pixel at the given fractions of width and height; a red value below 60 counts as
     * dark.
     */
    private fun dark(b: Bitmap, fx: Float, fy: Float) = Color.red(b.getPixel((fx * b.width).toInt(), (fy * b.height).toInt())) < 60

    /** Share of black pixels in a 40 × 40 block around (fx, fy). */
    private fun black(b: Bitmap, fx: Float, fy: Float): Float {
        val cx = (fx * b.width).toInt()
        val cy = (fy * b.height).toInt()
        var n = 0
        // Covers 40 × 40 = 1600 pixels, starting 20 before the centre, so fx and fy must keep the
        // whole block inside the bitmap.
        for (y in cy - 20 until cy + 20) for (x in cx - 20 until cx + 20) if (Color.red(b.getPixel(x, y)) < 128) n++
        return n / 1600f
    }

    @Test
    fun coverThenEveryPageOfEveryDocumentInOrder() {
        val out = File(tmp.root, "fax.pdf")
        val cover = CoverSheet(recipient = "Meier", subject = "Angebot", message = "Hallo")
        val pages = FaxPdfBuilder.build(context, listOf(pdf(), image()), cover, out, FaxQuality())
        // One cover page, plus the two PDF pages, plus the one image page, gives 4.
        assertEquals(4, pages)
        assertEquals(4, PageEdit.pageCount(out))

        // Cover: white paper with some text, no filled halves.
        val first = PageEdit.renderPage(out, 0, 600)!!
        assertTrue(!dark(first, 0.5f, 0.25f) && !dark(first, 0.5f, 0.75f))
        val second = PageEdit.renderPage(out, 1, 600)!!
        assertTrue(dark(second, 0.5f, 0.25f) && !dark(second, 0.5f, 0.75f))
        val third = PageEdit.renderPage(out, 2, 600)!!
        assertTrue(!dark(third, 0.5f, 0.25f) && dark(third, 0.5f, 0.75f))
        // Text mode: the grey half becomes black (threshold at the middle), the black half stays.
        val fourth = PageEdit.renderPage(out, 3, 600)!!
        assertTrue(dark(fourth, 0.75f, 0.5f))
    }

    @Test
    fun noCoverAndALongMessageSpreadOverCoverPages() {
        val out = File(tmp.root, "fax.pdf")
        // With no cover, the count is just the two PDF pages.
        assertEquals(2, FaxPdfBuilder.build(context, listOf(pdf()), null, out, FaxQuality()))

        // 120 message lines need at least two cover pages. pageCount predicts the number, and
        // buildCoverOnly must produce exactly that many.
        val long = CoverSheet(recipient = "Meier", subject = "Liste", message = (1..120).joinToString("\n") { "Zeile $it" })
        val pages = CoverRenderer.pageCount(context, long)
        assertTrue(pages >= 2)
        FaxPdfBuilder.buildCoverOnly(context, long, out)
        assertEquals(pages, PageEdit.pageCount(out))
    }

    @Test
    fun photoModeDithersGreyAndBrightnessLightens() {
        val grey = image()
        val photo = FaxPdfBuilder.qualityPreview(grey, FaxQuality(mode = QualityMode.PHOTO))!!
        // Mid grey becomes about half black dots.
        assertTrue(black(photo, 0.25f, 0.5f) in 0.3f..0.7f)
        // The same image in TEXT mode with a brightness offset of 30: the grey side must turn
        // fully white, and the black side must stay fully black.
        val text = FaxPdfBuilder.qualityPreview(grey, FaxQuality(mode = QualityMode.TEXT, bright = 30))!!
        // Lighter grey falls below the threshold: white.
        assertEquals(0f, black(text, 0.25f, 0.5f))
        assertEquals(1f, black(text, 0.75f, 0.5f))
    }
}
