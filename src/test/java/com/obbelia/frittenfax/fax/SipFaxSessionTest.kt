package com.obbelia.frittenfax.fax

import com.obbelia.frittenfax.phone.SipAccount
import com.obbelia.frittenfax.phone.SipCall
import com.obbelia.frittenfax.phone.SipUserAgent
import com.obbelia.frittenfax.phone.T38Mode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.sip.SipStandIn

/** Ein Fax von Konto zu Konto durch den SIP-Stand-in, über T.38 und über G.711. */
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
        val page = tmp.newFile("page.tif").also { writeTiff(it, 1728, 400) }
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

    /** Unkomprimiertes Fax-TIFF, 204 × 98 dpi, mit einem schwarzen Balken (Zeilen 20 bis 99). */
    private fun writeTiff(file: File, width: Int, height: Int) {
        val row = width / 8
        val entries = 12
        val ifdSize = 2 + entries * 12 + 4
        val ratOffset = 8 + ifdSize
        val dataOffset = ratOffset + 16
        val b = ByteBuffer.allocate(dataOffset + row * height).order(ByteOrder.LITTLE_ENDIAN)
        b.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(8)
        b.putShort(entries.toShort())
        fun entry(tag: Int, type: Int, value: Int) {
            b.putShort(tag.toShort()).putShort(type.toShort()).putInt(1)
            if (type == 3) b.putShort(value.toShort()).putShort(0) else b.putInt(value)
        }
        entry(256, 4, width); entry(257, 4, height); entry(258, 3, 1); entry(259, 3, 1)
        entry(262, 3, 0); entry(273, 4, dataOffset); entry(277, 3, 1); entry(278, 4, height)
        entry(279, 4, row * height); entry(282, 5, ratOffset); entry(283, 5, ratOffset + 8); entry(296, 3, 2)
        b.putInt(0)
        b.putInt(204).putInt(1).putInt(98).putInt(1)
        for (y in 0 until height) for (x in 0 until row) b.put(if (y in 20..99) 0xff.toByte() else 0)
        file.writeBytes(b.array())
    }
}
