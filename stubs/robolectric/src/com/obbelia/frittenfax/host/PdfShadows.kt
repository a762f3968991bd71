/*
 * Stand-in for the host's PDF engine (not part of the app): Robolectric shadows for Android's
 * android.graphics.pdf.PdfDocument (with Page and PageInfo) and PdfRenderer (with Page), which
 * Robolectric lacks. They hand the work to Apache PDFBox: a page's canvas draws into a bitmap at
 * fax resolution (Robolectric's native graphics give real pixels), finishing a page puts that
 * bitmap as an image on a PDF page of the size the app gave, writeTo writes the PDF; PdfRenderer
 * opens a PDF from its ParcelFileDescriptor and renders pages into the app's Bitmap.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.obbelia.frittenfax.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.AlphaComposite
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/** Pixels per PDF point of a page's canvas: the fax resolution the app uses, 200 dpi (A4 1654 px wide). */
private const val PAGE_SCALE = 200f / 72f

/** A page's canvas: draws in points into a bitmap of [PAGE_SCALE] pixels per point. */
private class PageCanvas(val bitmap: Bitmap, private val pageWidth: Int, private val pageHeight: Int) : Canvas(bitmap) {
    override fun getWidth() = pageWidth
    override fun getHeight() = pageHeight
}

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val document = PDDocument()
    private var current: PdfDocument.Page? = null
    private val pages = mutableListOf<PdfDocument.PageInfo>()
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val bitmap = Bitmap.createBitmap(
            Math.round(pageInfo.pageWidth * PAGE_SCALE), Math.round(pageInfo.pageHeight * PAGE_SCALE),
            Bitmap.Config.ARGB_8888,
        )
        bitmap.eraseColor(Color.WHITE)
        val canvas = PageCanvas(bitmap, pageInfo.pageWidth, pageInfo.pageHeight)
        canvas.scale(PAGE_SCALE, PAGE_SCALE)
        val content = pageInfo.contentRect
        canvas.clipRect(content)
        canvas.translate(content.left.toFloat(), content.top.toFloat())
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
        current = page
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        require(page === current) { "invalid page" }
        val canvas = page.canvas as PageCanvas
        val info = page.info
        val pdfPage = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
        document.addPage(pdfPage)
        val image = LosslessFactory.createFromImage(document, canvas.bitmap.toBufferedImage(BufferedImage.TYPE_INT_RGB))
        PDPageContentStream(document, pdfPage).use {
            it.drawImage(image, 0f, 0f, info.pageWidth.toFloat(), info.pageHeight.toFloat())
        }
        canvas.bitmap.recycle()
        ReflectionHelpers.setField(page, "mCanvas", null)
        pages += info
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        // PDFBox closes the stream it saves to; the platform leaves that to the caller.
        document.save(object : FilterOutputStream(out) {
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun close() = flush()
        })
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    fun close() {
        if (closed) return
        closed = true
        document.close()
    }

    @Implementation
    protected fun finalize() {
    }
}

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    internal var document: PDDocument? = null
    private var openPage: PdfRenderer.Page? = null

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Read the whole file from its start without moving the descriptor's own position.
        val channel = FileInputStream(input.fileDescriptor).channel
        val buffer = ByteBuffer.allocate(channel.size().toInt())
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position().toLong()) >= 0) Unit
        document = Loader.loadPDF(buffer.array())
        this.input = input
    }

    @Implementation
    fun getPageCount(): Int = openDocument().numberOfPages

    @Implementation
    fun shouldScaleForPrinting(): Boolean = openDocument().documentCatalog.viewerPreferences?.printScaling != "None"

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        val document = openDocument()
        check(openPage == null) { "Current page not closed" }
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        val page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
        openPage = page
        return page
    }

    internal fun pageClosed() {
        openPage = null
    }

    @Implementation
    fun close() {
        openDocument()
        check(openPage == null) { "Current page not closed" }
        document?.close()
        document = null
        input?.close()
        input = null
    }

    @Implementation
    protected fun finalize() {
    }

    internal fun openDocument(): PDDocument = checkNotNull(document) { "Already closed" }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0
    private var width = 0
    private var height = 0
    private var closed = false

    @Implementation
    fun __constructor__(outer: PdfRenderer, index: Int) {
        renderer = Shadow.extract(outer)
        this.index = index
        val page = renderer.openDocument().getPage(index)
        val box = page.cropBox
        val turned = page.rotation % 180 != 0
        // Points, as the platform gives them: the page as shown, rotation applied.
        width = Math.round(if (turned) box.height else box.width)
        height = Math.round(if (turned) box.width else box.height)
    }

    @Implementation
    fun getIndex() = index

    @Implementation
    fun getWidth() = width

    @Implementation
    fun getHeight() = height

    /** Draws the page over the bitmap's pixels: by [transform] (points to pixels), else scaled to [destClip] or the bitmap. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        check(!closed) { "Already closed" }
        val w = destination.width
        val h = destination.height
        // PDFBox clears the area it renders to, so the page is rendered on its own transparent
        // layer, then laid over the bitmap's pixels as the platform does.
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        try {
            g.background = java.awt.Color(0, 0, 0, 0)
            val clip = destClip ?: Rect(0, 0, w, h)
            g.clipRect(clip.left, clip.top, clip.width(), clip.height())
            if (transform != null) {
                val v = FloatArray(9).also { transform.getValues(it) }
                g.transform(AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]))
                PDFRenderer(renderer.openDocument()).renderPageToGraphics(index, g, 1f, 1f)
            } else {
                g.translate(clip.left, clip.top)
                PDFRenderer(renderer.openDocument()).renderPageToGraphics(
                    index, g, clip.width().toFloat() / width, clip.height().toFloat() / height,
                )
            }
        } finally {
            g.dispose()
        }
        val image = destination.toBufferedImage(BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { composite = AlphaComposite.SrcOver; drawImage(layer, 0, 0, null); dispose() }
        val pixels = IntArray(w * h)
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {
        check(!closed) { "Already closed" }
        closed = true
        renderer.pageClosed()
    }

    @Implementation
    protected fun finalize() {
    }
}

private fun Bitmap.toBufferedImage(type: Int): BufferedImage {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return BufferedImage(width, height, type).apply { setRGB(0, 0, width, height, pixels, 0, width) }
}
