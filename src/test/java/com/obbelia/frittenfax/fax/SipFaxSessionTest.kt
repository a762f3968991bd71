package com.obbelia.frittenfax.fax

import com.obbelia.frittenfax.phone.SipAccount
import com.obbelia.frittenfax.phone.SipCall
import com.obbelia.frittenfax.phone.SipUserAgent
import com.obbelia.frittenfax.phone.T38Mode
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
 * Ein Fax von Konto zu Konto durch den SIP-Stand-in, über T.38 und über G.711. Unter Robolectric wie
 * alle Tests der nativen Fax-Bibliothek: sie lädt sich nur in einen Classloader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SipFaxSessionTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = SipStandIn(mapOf("0301111" to "geheim1", "0302222" to "geheim2"))
    private val agents = mutableListOf<SipUserAgent>()

    @After fun tearDown() {
        agents.forEach { it.stop(500) }
        server.close()
    }

    @Test fun faxOverT38() = fax(T38Mode.REQUEST, expectT38 = true)

    @Test fun faxOverG711WhenT38IsOff() = fax(T38Mode.OFF, expectT38 = false)

    private fun fax(senderMode: T38Mode, expectT38: Boolean) {
        val page = tmp.newFile("page.tif").also { writeFaxTiff(it, 1728, 400, 98) { y -> y in 20..99 } }
        val received = File(tmp.root, "in.tif")
        val receiver = agent("0302222", "geheim2")
        val sender = agent("0301111", "geheim1")
        val incoming = LinkedBlockingQueue<SipCall>()
        receiver.setOnIncoming { incoming.add(it) }
        assertTrue(receiver.start() && sender.start())
        assertTrue(receiver.waitRegistered(5_000) && sender.waitRegistered(5_000))

        val out = sender.placeCall("0302222", senderMode)
        val call = incoming.poll(5, TimeUnit.SECONDS)!!
        call.setT38Mode(T38Mode.ACCEPT)
        call.answer()
        var rx: SipFaxSession.Result? = null
        val rxThread = thread {
            while (call.state != SipCall.State.CONNECTED && !call.ended) Thread.sleep(10)
            rx = SipFaxSession(call, false, received, "0302222", "", ecm = true).run()
        }
        while (out.state != SipCall.State.CONNECTED && !out.ended) Thread.sleep(10)
        val pages = mutableListOf<Int>()
        val tx = SipFaxSession(out, true, page, "0301111", "Test", ecm = true, onPage = { p, _ -> pages += p }).run()
        out.hangup()
        rxThread.join(30_000)

        assertTrue(NativeFax.completionText(tx.result), tx.done && tx.result == 0)
        assertEquals(1, tx.pages)
        assertEquals(expectT38, tx.usedT38)
        assertEquals("0302222", tx.remoteIdent)
        assertEquals(listOf(1), pages)
        val r = rx!!
        assertTrue(r.done && r.result == 0)
        assertEquals(1, r.pages)
        assertEquals("0301111", r.remoteIdent)
        // Die Seite kommt mit Breite und Auflösung an, der schwarze Balken oben.
        val info = NativeFax.tiffInfo(received.path)!!
        assertEquals(1728, info[0])
        assertEquals(1, info[2])
        assertEquals(98, info[1])
        val bits = NativeFax.readBilevelPage(received.path, 0)!!
        val rows = bits.size / 216
        assertTrue(rows >= 400)
        val black = (0 until rows).count { y -> bits[y * 216 + 100].toInt() == -1 }
        assertTrue("black rows $black", black in 40..120)
    }

    private fun agent(user: String, password: String) =
        SipUserAgent(SipAccount("127.0.0.1:${server.port}", user, password), { emptyList() }).also { agents += it }
}
