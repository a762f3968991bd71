/*
 * Sends a one-page fax between two accounts registered on a local SipStandIn. A receiver listens
 * on a background thread and puts each stored fax in a queue, then the sender dials it. The test
 * checks the sender's result and the decoded page. listen has to run before send, because it waits
 * until the receiver is registered.
 */
package com.obbelia.frittenfax.fax

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.capi.ReceivedFax
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.phone.T38Mode
import com.obbelia.frittenfax.send.SendResult
import com.obbelia.frittenfax.send.SipFaxSender
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.sip.SipStandIn

/**
 * Ein Fax von einem SIP-Konto der App zum anderen durch den SIP-Stand-in: gesendet von
 * [SipFaxSender], empfangen von [SipFaxReceiver], über T.38 und über G.711. Unter Robolectric wie
 * alle Tests der nativen Fax-Bibliothek: sie lädt sich nur in einen Classloader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SipFaxTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Maps account user names to passwords. The sender uses the first account and the receiver the
     * second.
     */
    private val server = SipStandIn(mapOf("0301111" to "geheim1", "0302222" to "geheim2"))
    private val received = LinkedBlockingQueue<ReceivedFax>()
    private var receiver: SipFaxReceiver? = null

    @After fun tearDown() {
        receiver?.stop()
        server.close()
    }

    private fun config(user: String, t38: T38Mode) = SipFaxConfig(server = "127.0.0.1:${server.port}", user = user, t38 = t38)

    /**
     * Every test configures the receiver to accept T.38, and mayAccept answers each call with the
     * given flag.
     */
    private fun listen(allowed: Boolean) {
        val r = SipFaxReceiver(
            context, config("0302222", T38Mode.ACCEPT), "geheim2", ident = "0302222", ecm = true,
            ringSeconds = 0, log = {}, mayAccept = { allowed },
        )
        receiver = r
        // listen blocks, so it runs on a daemon thread. runCatching swallows any error it throws,
        // for example once tearDown stops it.
        thread(isDaemon = true) { runCatching { r.listen(tmp.newFolder("in")) { received.add(it) } } }
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until the server holds a binding for 0302222. After the
        // timeout the test carries on anyway.
        while (server.bindings["0302222"] == null && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    private fun send(t38: T38Mode): SendResult {
        val pdf = File(tmp.root, "fax.pdf")
        val doc = PdfDocument()
        // A4 in points, 595 by 842. The black bar spans 700 to 780 from the top, which is inside
        // the lowest fifth of the page.
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        page.canvas.drawRect(50f, 700f, 545f, 780f, Paint().apply { color = Color.BLACK })
        doc.finishPage(page)
        pdf.outputStream().use { doc.writeTo(it) }
        doc.close()
        val settings = FaxSettingsData(identNumber = "0301111", header = "Test")
        return SipFaxSender(context, settings, config("0301111", t38), "geheim1").send("0302222", pdf) {}
    }

    @Test fun faxOverT38() = fax(T38Mode.REQUEST, "T.38")

    @Test fun faxOverG711WhenT38IsOff() = fax(T38Mode.OFF, "G.711")

    private fun fax(t38: T38Mode, media: String) {
        listen(allowed = true)
        val result = send(t38)
        assertTrue(result.toString(), result is SendResult.Sent)
        val sent = result as SendResult.Sent
        assertEquals(1, sent.pages)
        assertEquals("0302222", sent.info.remoteIdent)
        assertEquals(media, sent.info.media)

        // Waits up to 20 s for the received fax, and the !! turns a timeout into a test failure.
        val fax = received.poll(20, TimeUnit.SECONDS)!!
        assertEquals(1, fax.pageCount)
        assertTrue(fax.complete)
        assertEquals("0301111", fax.faxId)
        assertEquals("0301111", fax.from)
        // Feine Auflösung, ganze Seite: der Balken unten kommt unten an.
        val info = NativeFax.tiffInfo(fax.tiffFile.path)!!
        assertEquals(1728, info[0])
        val bits = NativeFax.readBilevelPage(fax.tiffFile.path, 0)!!
        // At one bit per pixel, a 1728-pixel row is 1728 / 8 = 216 bytes, so the byte count
        // divided by 216 gives the number of rows.
        val rows = bits.size / 216
        // Byte 100 of a row holds pixels 800 to 807, near mid-width. A value of -1 means all eight
        // are black.
        val black = (0 until rows).filter { y -> bits[y * 216 + 100].toInt() == -1 }
        // Black must begin below three quarters of the height. The bar's top, at 700 of 842
        // points, sits at about 0.83.
        assertTrue("black rows ${black.size} of $rows", black.isNotEmpty() && black.first() > rows * 3 / 4)
    }

    /**
     * With mayAccept false the receiver turns the call away. The send fails as retryable, the call
     * log holds the 480 status, and no fax reaches the queue.
     */
    @Test fun refusedWhenReceivingIsNotAllowed() {
        listen(allowed = false)
        val result = send(T38Mode.OFF)
        assertTrue(result.toString(), result is SendResult.Failed)
        // 480: der Empfänger nimmt gerade nicht an; später erneut versuchen.
        assertTrue((result as SendResult.Failed).retryable)
        assertTrue(File(context.cacheDir, "faxtiff/last_call.log").readText().contains("480"))
        assertTrue(received.isEmpty())
    }
}
