package com.obbelia.frittenfax.phone

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.sip.SipStandIn

class SipUserAgentTest {
    private val server = SipStandIn(mapOf("0301111" to "geheim1", "0302222" to "geheim2"))
    private val agents = mutableListOf<SipUserAgent>()

    private fun agent(user: String, password: String) =
        SipUserAgent(SipAccount("127.0.0.1:${server.port}", user, password), { emptyList() }).also { agents += it }

    /**
     * Agents stop before the server closes, each within 500 ms. An agent already stopped inside a
     * test is stopped here again.
     */
    @After fun tearDown() {
        agents.forEach { it.stop(500) }
        server.close()
    }

    @Test fun registersWithDigestAndReportsAWrongPassword() {
        val ua = agent("0301111", "geheim1")
        assertTrue(ua.start())
        // Blocks up to 15 s for the registration; regCode then holds the server's final 200.
        assertTrue(ua.waitRegistered(15_000))
        assertEquals(200, ua.regCode)
        // With the server on loopback, the public address the agent reports is the loopback
        // address paired with its own local SIP port.
        assertEquals("127.0.0.1" to ua.localSipPort, ua.publicAddress)
        assertNotNull(server.bindings["0301111"])
        ua.stop(2_000)
        // stop() meldet ab.
        assertEquals(null, server.bindings["0301111"])

        val wrong = agent("0302222", "falsch")
        assertTrue(wrong.start())
        assertFalse(wrong.waitRegistered(5_000))
        assertEquals(401, wrong.regCode)

        // Built without agent() because it never starts. The host lies in the reserved .invalid
        // domain, so start() returns false and regText holds a non-empty description.
        val nowhere = SipUserAgent(SipAccount("host.invalid", "x", "y"), { emptyList() })
        assertFalse(nowhere.start())
        assertTrue(nowhere.regText.isNotEmpty())
    }

    @Test fun callsAnotherAccountSwitchesToT38AndCarriesMediaBothWays() {
        val receiver = agent("0302222", "geheim2")
        val incoming = LinkedBlockingQueue<SipCall>()
        receiver.setOnIncoming { incoming.add(it) }
        val sender = agent("0301111", "geheim1")
        assertTrue(receiver.start() && sender.start())
        assertTrue(receiver.waitRegistered(15_000) && sender.waitRegistered(15_000))

        val out = sender.placeCall("0302222", T38Mode.REQUEST)
        // Waits up to 5 s for the call that setOnIncoming put into the queue; the !! fails the
        // test if none arrived.
        val call = incoming.poll(5, TimeUnit.SECONDS)!!
        assertEquals("0301111", call.assertedNumber)
        assertEquals(SipCall.State.RINGING, out.awaitState(SipCall.State.RINGING))
        // ACCEPT is set before answering, so the callee agrees when the caller's T.38 request
        // (REQUEST above) arrives.
        call.setT38Mode(T38Mode.ACCEPT)
        call.answer()
        assertEquals(SipCall.State.CONNECTED, out.awaitState(SipCall.State.CONNECTED))
        assertEquals(SipCall.State.CONNECTED, call.awaitState(SipCall.State.CONNECTED))
        // Audio, bis das Re-INVITE durch ist: beide Seiten hören einander.
        out.sendAudio(ShortArray(160) { 1000 })
        // Audio may stop once T.38 takes over, so a null result is tolerated below; a frame that
        // does arrive must hold all 160 samples.
        val heard = call.receiveAudio(2_000)
        // Der Sender fordert T.38 an, der Empfänger nimmt es an.
        val until = System.currentTimeMillis() + 15_000
        while (!(out.t38Active && call.t38Active) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(heard == null || heard.size == 160)
        assertTrue(out.t38Active && call.t38Active)

        // Five packets with distinct second bytes, so both order and content can be checked after
        // the trip.
        val ifps = (1..5).map { byteArrayOf(0x06, it.toByte()) }
        ifps.forEach { out.sendT38(it) }
        val got = mutableListOf<Pair<Int, ByteArray>>()
        // Collects packets until five have arrived or a 2 s wait returns an empty list. Each entry
        // pairs a sequence number, expected to start at 0, with its payload.
        while (got.size < 5) got += call.receiveT38(2_000).ifEmpty { break }
        assertEquals(listOf(0, 1, 2, 3, 4), got.map { it.first })
        ifps.forEachIndexed { i, b -> assertArrayEquals(b, got[i].second) }
        call.sendT38(byteArrayOf(0x01))
        assertArrayEquals(byteArrayOf(0x01), out.receiveT38(2_000).single().second)

        // A hangup by the callee ends the caller's call as well, and the caller's code is 200.
        call.hangup()
        assertEquals(SipCall.State.ENDED, out.awaitState(SipCall.State.ENDED))
        assertEquals(200, out.code)
    }

    @Test fun refusedAndUnknownCallsEndWithTheirCode() {
        val receiver = agent("0302222", "geheim2")
        // Rejects every incoming call with 480, which the caller must then report as its code.
        receiver.setOnIncoming { it.reject(480) }
        val sender = agent("0301111", "geheim1")
        assertTrue(receiver.start() && sender.start())
        assertTrue(receiver.waitRegistered(15_000) && sender.waitRegistered(15_000))
        val refused = sender.placeCall("0302222", T38Mode.OFF)
        assertEquals(SipCall.State.ENDED, refused.awaitState(SipCall.State.ENDED))
        assertEquals(480, refused.code)
        val unknown = sender.placeCall("0309999", T38Mode.OFF)
        assertEquals(SipCall.State.ENDED, unknown.awaitState(SipCall.State.ENDED))
        assertEquals(404, unknown.code)
    }

    @Test fun lostUdptlPacketsComeBackFromTheRedundancy() {
        // The call is built directly and never connected; only its UDPTL decoder is used, so the
        // agent need not be started.
        val call = SipCall(agent("0301111", "geheim1"), "c", false, java.net.InetAddress.getLoopbackAddress())
        // seq 0 kommt an, 1 und 2 gehen verloren, 3 trägt 2 und 1 als Redundanz.
        assertEquals(listOf(0), call.decodeUdptl(byteArrayOf(0, 0, 1, 0x10, 0, 0), 6).map { it.first })
        val frame = byteArrayOf(0, 3, 1, 0x13, 0, 2, 1, 0x12, 1, 0x11)
        // Packets recovered from the redundancy come back together with the primary one, ordered
        // by sequence number.
        val got = call.decodeUdptl(frame, frame.size)
        assertEquals(listOf(1, 2, 3), got.map { it.first })
        assertEquals(listOf(0x11, 0x12, 0x13), got.map { it.second.single().toInt() })
        // Doppelt empfangene Rahmen zählen nicht noch einmal.
        assertTrue(call.decodeUdptl(frame, frame.size).isEmpty())
    }

    /**
     * Also returns on ENDED, so a failed call does not wait out the timeout, and the caller's
     * assertEquals shows the state it actually reached.
     */
    private fun SipCall.awaitState(wanted: SipCall.State, ms: Long = 8_000): SipCall.State {
        val until = System.currentTimeMillis() + ms
        while (state != wanted && state != SipCall.State.ENDED && System.currentTimeMillis() < until) Thread.sleep(20)
        return state
    }
}
