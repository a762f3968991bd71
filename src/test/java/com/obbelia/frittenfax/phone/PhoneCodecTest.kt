package com.obbelia.frittenfax.phone

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneCodecTest {
    @Test fun g711RoundTripsEveryCodeAndStaysCloseOnSamples() {
        // Covers all 256 codes.
        for (code in 0..255) {
            val b = code.toByte()
            // 0x7F and 0xFF both mean zero in µ-law; every other code survives decode and encode.
            if (code != 0x7f) assertEquals(b, G711.linearToUlaw(G711.ulawToLinear(b)))
            // Every A-law code survives decode then encode.
            assertEquals(b, G711.linearToAlaw(G711.alawToLinear(b)))
        }
        // Includes zero, small values and both 16-bit extremes.
        for (s in listOf(0, 1000, -1000, 12345, -32768, 32767)) {
            val a = G711.alawToLinear(G711.linearToAlaw(s.toShort())).toInt()
            val u = G711.ulawToLinear(G711.linearToUlaw(s.toShort())).toInt()
            // The allowed error is 16 or a sixteenth of the magnitude, whichever is larger; for
            // 12345 that is 771.
            assertTrue("A-law $s -> $a", kotlin.math.abs(a - s) <= maxOf(16, kotlin.math.abs(s) / 16))
            assertTrue("µ-law $s -> $u", kotlin.math.abs(u - s) <= maxOf(16, kotlin.math.abs(s) / 16))
        }
        // reverse mirrors the bit order of a byte, so bit 0 moves to bit 7.
        assertEquals(0x80.toByte(), G711.reverse(1))
    }

    @Test fun framerSplitsMessagesByContentLength() {
        // The leading CRLF is skipped; the compact header "l: 4" gives the body "v=0\n". The
        // second message has no length, so it ends at the blank line.
        val stream = "\r\nINVITE sip:a SIP/2.0\r\nl: 4\r\n\r\nv=0\nOPTIONS sip:b SIP/2.0\r\n\r\n"
        val input = ByteArrayInputStream(stream.toByteArray())
        val first = String(SipStreamFramer.next(input)!!)
        assertTrue(first.startsWith("INVITE") && first.endsWith("\r\n\r\nv=0\n"))
        assertEquals("OPTIONS sip:b SIP/2.0\r\n\r\n", String(SipStreamFramer.next(input)!!))
        // null at the end of the stream.
        assertNull(SipStreamFramer.next(input))
        // An oversized Content-Length is refused with an IOException instead of being read.
        val huge = ByteArrayInputStream("A\r\nContent-Length: 999999\r\n\r\n".toByteArray())
        try { SipStreamFramer.next(huge); throw AssertionError("no refusal") } catch (_: IOException) {}
    }

    @Test fun srtpInlineKeysRoundTripAndRefuseBadInput() {
        val keys = SrtpKeys.random()
        // The lifetime field after "|" is accepted.
        val back = SrtpKeys.fromInline("inline:" + keys.inline() + "|2^20")!!
        assertArrayEquals(keys.masterKey, back.masterKey)
        assertArrayEquals(keys.masterSalt, back.masterSalt)
        // A further field after the lifetime makes parsing return null.
        assertNull(SrtpKeys.fromInline("inline:" + keys.inline() + "|2^20|1:32"))
        assertNull(SrtpKeys.fromInline("inline:not base64!"))
        // Valid base64 but too short for a key and salt: null.
        assertNull(SrtpKeys.fromInline("inline:AAAA"))
    }

    @Test fun rtpCarriesG711AndSkipsHeaderExtrasAndOtherPayloads() {
        val loopback = InetAddress.getLoopbackAddress()
        val ua = SipUserAgent(SipAccount("127.0.0.1", "a", "b"), { emptyList() })
        val a = SipCall(ua, "a", true, loopback)
        val b = SipCall(ua, "b", false, loopback)
        // b's media socket is the address a sends to.
        val to = InetSocketAddress(loopback, b.media.localPort)
        a.remoteMedia = to
        val samples = ShortArray(160) { (it * 200 - 16000).toShort() }
        a.sendAudio(samples)
        // G.711 loses precision, so the expected samples are the encoded samples decoded again.
        // receiveAudio waits up to the given time.
        assertArrayEquals(G711.decode(G711.encode(samples)), b.receiveAudio(10_000))

        // A telephone event (type 101) is passed over; then a packet with padding, a header
        // extension and one CSRC yields just its payload.
        val payload = byteArrayOf(0xd5.toByte(), 0x55, 0x2a)
        // A bare socket sends hand-made packets straight to b's media port.
        DatagramSocket().use { s ->
            val event = byteArrayOf(0x80.toByte(), 101, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 10)
            s.send(DatagramPacket(event, event.size, to))
            val packet = byteArrayOf(0xB1.toByte(), 8, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 9, 0, 0, 0, 1, 1, 2, 3, 4) +
                payload + byteArrayOf(0, 0, 3)
            s.send(DatagramPacket(packet, packet.size, to))
        }
        // Only the second packet's payload arrives; the first packet is dropped.
        assertArrayEquals(G711.decode(payload), b.receiveAudio(10_000))
        a.end(200)
        b.end(200)
    }

    @Test fun srtpDerivesTheSessionKeysAndCarriesVoiceOnlyWhenBothSidesNamedKeys() {
        // Turns a hex string into bytes, two digits per byte.
        fun hex(h: String) = ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        // Key derivation test vector of RFC 3711, appendix B.3.
        val srtp = Srtp(SrtpKeys(hex("E1F97A0D3E018BE0D64FA32C06DE4139"), hex("0EC675AD498AFEEBB6960B3AABE6")))
        // The derived session key, salt and authentication key must match the published vector.
        assertArrayEquals(hex("C61E7A93744F39EE10734AFE3FF7A087"), srtp.sessionKey)
        assertArrayEquals(hex("30CBBC08863D8C85D49DB34A9AE1"), srtp.sessionSalt)
        assertArrayEquals(hex("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4"), srtp.sessionAuth)

        val loopback = InetAddress.getLoopbackAddress()
        val ua = SipUserAgent(SipAccount("127.0.0.1", "a", "b"), { emptyList() })
        // Both calls get keys before the SDP exchange.
        val a = SipCall(ua, "a", true, loopback).apply { localKeys = SrtpKeys.random() }
        val b = SipCall(ua, "b", false, loopback).apply { localKeys = SrtpKeys.random() }
        // Each side applies the other's audio SDP, which offers that side's keys.
        a.applyRemote(Sdp.parse(Sdp.audio("127.0.0.1", b.media.localPort, 1, crypto = b.localKeys)).single())
        b.applyRemote(Sdp.parse(Sdp.audio("127.0.0.1", a.media.localPort, 1, crypto = a.localKeys)).single())
        // Encryption is on only because both sides named keys.
        assertTrue(a.encrypted && b.encrypted)
        val samples = ShortArray(160) { (it * 150).toShort() }
        // Runs twice, so a second packet in the same session also decrypts.
        repeat(2) {
            a.sendAudio(samples)
            assertArrayEquals(G711.decode(G711.encode(samples)), b.receiveAudio(10_000))
        }
        // Plain RTP doesn't pass the check.
        DatagramSocket().use { s ->
            val plain = byteArrayOf(0x80.toByte(), 8, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1) + ByteArray(160)
            s.send(DatagramPacket(plain, plain.size, InetSocketAddress(loopback, b.media.localPort)))
        }
        // b drops the unauthenticated packet, so nothing arrives within 300.
        assertNull(b.receiveAudio(300))

        // SRTP offered, the answer names no keys: nothing goes out unencrypted.
        val c = SipCall(ua, "c", true, loopback).apply { localKeys = SrtpKeys.random() }
        // This SDP names no keys.
        c.applyRemote(Sdp.parse(Sdp.audio("127.0.0.1", b.media.localPort, 1)).single())
        assertTrue(!c.encrypted)
        c.sendAudio(samples)
        // c has keys but the answer named none, so c sends nothing and b receives nothing.
        assertNull(b.receiveAudio(300))
        listOf(a, b, c).forEach { it.end(200) }
    }
}
