package com.obbelia.frittenfax.edit

import android.graphics.Bitmap
import android.graphics.Color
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
class PageEditTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Three A4 pages; page i has a black block in a different quarter (0 top-left, 1 top-right, 2 bottom-right). */
    private fun source(): File {
        val file = tmp.newFile("in.pdf")
        PDDocument().use { doc ->
            for (i in 0..2) {
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    // PDF y runs upwards: the top half is y 421..842.
                    val x = if (i == 0) 0f else 297.5f
                    val y = if (i == 2) 0f else 421f
                    it.addRect(x, y, 297.5f, 421f)
                    it.fill()
                }
            }
            doc.save(file)
        }
        return file
    }

    private fun dark(b: Bitmap, fx: Float, fy: Float) = Color.red(b.getPixel((fx * b.width).toInt(), (fy * b.height).toInt())) < 60

    @Test
    fun exportWritesTheKeptPagesTurnedAndMarked() {
        val out = File(tmp.root, "out.pdf")
        val pages = listOf(
            // Turned clockwise, with a redaction box in the bottom-left corner of the turned page.
            EditPage(0, rot = 90, marks = listOf(Mark(MarkType.REDACT, 0.05f, 0.8f, 0.2f, 0.15f))),
            EditPage(1, deleted = true),
            EditPage(2),
        )
        assertEquals(2, PageEdit.export(source(), pages, out) { null })
        assertEquals(2, PageEdit.pageCount(out))

        val first = PageEdit.renderPage(out, 0, 400)!!
        // Landscape now, the block turned from the top-left to the top-right.
        assertTrue(first.width > first.height)
        assertTrue(dark(first, 0.75f, 0.25f))
        assertTrue(!dark(first, 0.25f, 0.25f))
        // The redaction is burnt in where it was put.
        assertTrue(dark(first, 0.15f, 0.87f))
        assertTrue(!dark(first, 0.4f, 0.87f))

        val second = PageEdit.renderPage(out, 1, 400)!!
        assertTrue(second.height > second.width)
        assertTrue(dark(second, 0.75f, 0.75f))
        assertTrue(!dark(second, 0.75f, 0.25f))
    }

    @Test
    fun rotateMarkFollowsItsPageAndBack() {
        val mark = Mark(MarkType.INK, 0.1f, 0.2f, 0.3f, 0.1f, inkPoints = listOf(0f, 0f, 1f, 0.5f))
        val right = PageEdit.rotateMark(mark, 1)
        // The top-left corner of the box goes to the top-right: x = 1 - 0.2 - 0.1.
        assertEquals(0.7f, right.x, 1e-6f)
        assertEquals(0.1f, right.y, 1e-6f)
        assertEquals(0.1f, right.w, 1e-6f)
        assertEquals(0.3f, right.h, 1e-6f)
        assertEquals(listOf(1f, 0f, 0.5f, 1f), right.inkPoints)
        val back = PageEdit.rotateMark(right, -1)
        assertEquals(mark.x, back.x, 1e-6f)
        assertEquals(mark.y, back.y, 1e-6f)
        assertEquals(mark.inkPoints, back.inkPoints)
    }
}
