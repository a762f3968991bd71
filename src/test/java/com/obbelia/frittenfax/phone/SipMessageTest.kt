/*
 * Checks SIP message parsing and building, digest authentication against known answers, and SDP
 * offers and answers. Each test works on strings and bytes only; no sockets are opened.
 */
package com.obbelia.frittenfax.phone

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SipMessageTest {
    @Test fun parsesCompactFoldedAndCombinedHeadersAndTheBody() {
        // Uses the compact names v, f, t, i and l, two Via values on one line, and a folded
        // Subject. Five bytes of body are followed by extra bytes.
        val text = "SIP/2.0 200 OK\r\n" +
            "v: SIP/2.0/UDP 10.0.0.2:5060;branch=z9hG4bKa;rport=4000;received=1.2.3.4, SIP/2.0/UDP 10.0.0.9;branch=z9hG4bKb\r\n" +
            "f: \"Büro\" <sip:0301234@example.org>;tag=abc\r\n" +
            "t: <sip:0407654@example.org;user=phone>;tag=xyz\r\n" +
            "i: call-1@host\r\n" +
            "CSeq: 7 INVITE\r\n" +
            "Contact: <sip:0407654@5.6.7.8:5070>\r\n" +
            "Subject: eins\r\n zwei\r\n" +
            "l: 5\r\n\r\nv=0\r\nEXTRA"
        val m = SipMessage.parse(text.toByteArray())!!
        assertFalse(m.isRequest)
        assertEquals(200, m.code)
        // In a response, the method comes from the CSeq line.
        assertEquals("INVITE", m.method)
        assertEquals(7, m.cseq)
        assertEquals("call-1@host", m.callId)
        // A comma-joined Via yields one header per value.
        assertEquals(listOf("z9hG4bKa", "z9hG4bKb"), m.headers("Via").map { SipMessage.param(it, "branch") })
        // branch is taken from the top Via.
        assertEquals("z9hG4bKa", m.branch)
        assertEquals("1.2.3.4", SipMessage.param(m.header("Via"), "received"))
        assertEquals("abc", m.fromTag)
        assertEquals("xyz", m.toTag)
        assertEquals("0301234", SipMessage.userOf(m.header("From")!!))
        assertEquals("0407654", SipMessage.userOf(m.header("To")!!))
        // "m" is the compact name of Contact.
        assertEquals("sip:0407654@5.6.7.8:5070", SipMessage.uriOf(m.header("m")!!))
        // The folded line is joined with a single space.
        assertEquals("eins zwei", m.header("Subject"))
        // Content-Length gilt, überzählige Bytes gehören nicht zum Body.
        assertEquals("v=0\r\n", m.bodyText)

        // A request has no code; the method and URI come from its start line.
        val req = SipMessage.parse("BYE sip:a@b SIP/2.0\r\nCSeq: 2 BYE\r\n\r\n".toByteArray())!!
        assertTrue(req.isRequest)
        assertEquals("BYE", req.method)
        assertEquals("sip:a@b", req.uri)
        // A non-SIP start line gives null.
        assertNull(SipMessage.parse("HTTP/1.1 200 OK\r\n\r\n".toByteArray()))
        // Headers without the closing blank line give null.
        assertNull(SipMessage.parse("INVITE sip:a SIP/2.0\r\nVia: x".toByteArray()))
    }

    @Test fun responseCopiesTheDialogHeadersAndEncodesTheLength() {
        val req = SipMessage.request("INVITE", "sip:b@h")
            .add("Via", "SIP/2.0/UDP 1.1.1.1;branch=z9hG4bK1").add("Via", "SIP/2.0/UDP 2.2.2.2;branch=z9hG4bK2")
            .add("From", "<sip:a@h>;tag=f").add("To", "<sip:b@h>").add("Call-ID", "c").add("CSeq", "1 INVITE")
        // The response copies both Via headers, From, Call-ID and CSeq, and adds t1 as the To tag.
        val res = SipMessage.response(req, 180, "Ringing", "t1")
        res.body = "äb".toByteArray()
        val back = SipMessage.parse(res.encode())!!
        assertEquals(2, back.headers("Via").size)
        assertEquals("t1", back.toTag)
        assertEquals("f", back.fromTag)
        // Content-Length counts bytes: "ä" is two bytes in UTF-8, so "äb" is 3.
        assertEquals("3", back.header("Content-Length"))
        assertEquals("äb", back.bodyText)
        // Ein vorhandener To-Tag bleibt.
        val again = SipMessage.response(SipMessage.parse(back.encode())!!, 200, "OK", "t2")
        assertEquals("t1", again.toTag)
    }

    @Test fun digestMatchesTheKnownAnswerWithAndWithoutQop() {
        val c = SipDigest.parseChallenge(
            "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
        )!!
        // Of the offered qop list, "auth" is chosen.
        assertEquals("auth", c.qop)
        // Nonce count 1 is written as eight hex digits, and the opaque value is echoed.
        val header = SipDigest.authorization(c, "Mufasa", "Circle Of Life", "GET", "/dir/index.html", 1, "0a4f113b")
        assertTrue(header, header.contains("response=\"6629fae49393a05397450978507c4ef1\""))
        assertTrue(header.contains("nc=00000001") && header.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""))
        // An unquoted nonce is accepted.
        val plain = SipDigest.parseChallenge("Digest realm=\"r\", nonce=n1, algorithm=MD5")!!
        assertNull(plain.qop)
        val ha1 = SipDigest.md5("u:r:p")
        val ha2 = SipDigest.md5("REGISTER:sip:r")
        // Without qop, the response is md5 of HA1, nonce and HA2 joined by colons.
        assertTrue(SipDigest.authorization(plain, "u", "p", "REGISTER", "sip:r").contains("response=\"${SipDigest.md5("$ha1:n1:$ha2")}\""))
        assertFalse(SipDigest.authorization(plain, "u", "p", "REGISTER", "sip:r").contains("qop"))
        // Only Digest challenges parse; Basic gives null.
        assertNull(SipDigest.parseChallenge("Basic realm=\"r\""))
    }

    @Test fun sdpOffersAndReadsT38AndG711() {
        // The audio offer picks PCMA.
        val audio = Sdp.parse(Sdp.audio("192.168.1.5", 4000, 1)).single()
        assertEquals("audio", audio.type)
        assertEquals("192.168.1.5", audio.host)
        assertEquals(4000, audio.port)
        assertEquals(G711.PT_PCMA, audio.g711)
        assertFalse(audio.isT38)

        val t38 = Sdp.parse(Sdp.t38("10.0.0.1", 4002, 2)).single()
        assertTrue(t38.isT38)
        assertEquals("t38UDPRedundancy", t38.attribute("T38FaxUdpEC"))
        assertEquals("transferredTCF", t38.attribute("T38FaxRateManagement"))

        // Fremdes Angebot: Medienadresse vor Sitzungsadresse, erstes unterstütztes Format, abgelehnte Medien mit Port 0.
        val offer = "v=0\r\no=x 1 1 IN IP4 1.1.1.1\r\ns=-\r\nc=IN IP4 1.1.1.1\r\nt=0 0\r\n" +
            "m=audio 5004 RTP/AVP 9 0 8 101\r\na=rtpmap:101 telephone-event/8000\r\n" +
            "m=image 0 udptl t38\r\n" +
            "m=image 5006 udptl t38\r\nc=IN IP4 2.2.2.2\r\n"
        val media = Sdp.parse(offer)
        assertEquals(3, media.size)
        // g711 is the first G.711 type in the m-line's list, here 0 ahead of 8.
        assertEquals(G711.PT_PCMU, media[0].g711)
        // With no media-level c= line, the session address applies.
        assertEquals("1.1.1.1", media[0].host)
        // A rejected medium stays in the list with port 0.
        assertEquals(0, media[1].port)
        // A media-level c= line overrides the session address.
        assertEquals("2.2.2.2", media[2].host)
        assertTrue(media[2].isT38)
        // -1 when no G.711 type is listed.
        assertEquals(-1, Sdp.parse("m=audio 5 RTP/AVP 9 18\r\n").single().g711)
    }
}
