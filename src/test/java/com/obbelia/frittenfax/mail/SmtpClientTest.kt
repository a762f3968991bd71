/*
 * Sends MailMessage objects through SmtpClient to a GreenMail server that SmtpPeer runs over TLS
 * on 127.0.0.1. The tests check the delivered content, the host that send returns and its progress
 * callback. They also check the SmtpException fields for a refused login and for a server that
 * can't be reached. Each test gets its own peer, closed afterwards.
 */
package com.obbelia.frittenfax.mail

import jakarta.mail.Multipart
import jakarta.mail.Part
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import com.obbelia.frittenfax.R

/** The SMTP dialogue over TLS against a served SMTP server on this machine. */
class SmtpClientTest {

    private lateinit var peer: SmtpPeer
    /**
     * A getter, so it always reads the current test's peer.
     */
    private val server get() = peer.server

    @Before
    fun start() { peer = SmtpPeer() }

    @After
    fun stop() = peer.close()

    /**
     * Defaults to the correct secret and the live port; tests override one of them to provoke a
     * failure.
     */
    private fun cfg(password: String = SmtpPeer.SECRET, port: Int = peer.port) = peer.config(password, port)

    @Test
    fun deliversMessageWithPdfOverTls() {
        val pdf = File.createTempFile("fax", ".pdf").apply {
            // A line starting with a dot must survive the SMTP dot-stuffing.
            writeBytes("%PDF-1.4\n.\n..dots\n".toByteArray() + ByteArray(5000) { it.toByte() })
        }
        val message = MailMessage(
            from = MailAddress("fax@example.org", "Büro Müller"),
            to = listOf(MailAddress("empfang@example.org")),
            cc = listOf(MailAddress("kopie@example.org", "Kopie")),
            subject = "Fax von Jürgen",
            body = "Hallo,\n.\nanbei das Fax.",
            attachments = listOf("Rechnung März.pdf" to pdf),
        )
        // Holds the last value the progress callback reported.
        var progress = 0L
        // send returns the host it delivered to.
        val host = SmtpClient(cfg()).send(message) { progress = it }

        assertEquals("127.0.0.1", host)
        // The last progress value equals the estimated size, so the callback counts bytes of the
        // whole message.
        assertEquals(MimeWriter.estimateSize(message), progress)
        val received = server.receivedMessages
        // One copy per envelope recipient (to and cc), the same message.
        assertEquals(2, received.size)
        val m = received[0]
        assertEquals("Fax von Jürgen", m.subject)
        val parts = m.content as Multipart
        assertEquals(2, parts.count)
        // The lone dot line in the body survives dot-stuffing; its line breaks arrive as CRLF.
        assertEquals("Hallo,\r\n.\r\nanbei das Fax.", parts.getBodyPart(0).content.toString())
        val att = parts.getBodyPart(1)
        assertEquals(Part.ATTACHMENT, att.disposition)
        assertTrue(att.isMimeType("application/pdf"))
        // The attachment's dot lines come back unchanged.
        assertArrayEquals(pdf.readBytes(), att.inputStream.readBytes())
    }

    @Test
    fun wrongPasswordShowsServerRefusal() {
        try {
            SmtpClient(cfg(password = "wrong")).send(
                MailMessage(MailAddress("fax@example.org"), listOf(MailAddress("a@example.org")), subject = "x", body = "y"),
            ) {}
            fail("no refusal")
        } catch (e: SmtpException) {
            // The server's code, the refusal string resource and the server text as its single
            // argument are all kept.
            assertEquals(535, e.code)
            assertEquals(R.string.mail_err_refused, e.resId)
            assertTrue(e.args.single().toString().isNotBlank())
            // An authentication refusal is classed as not temporary.
            assertFalse(e.isTemporary())
        }
        // Nothing was delivered.
        assertEquals(0, server.receivedMessages.size)
    }

    @Test
    fun serverDownIsTemporary() {
        try {
            SmtpClient(cfg(port = SmtpPeer.closedPort())).send(
                MailMessage(MailAddress("fax@example.org"), listOf(MailAddress("a@example.org")), subject = "x", body = "y"),
            ) {}
            fail("connected")
        } catch (e: SmtpException) {
            // A failed connect maps to its own string resource and is temporary, which matches the
            // worker's retry in MailJobsTest.
            assertEquals(R.string.mail_err_connect, e.resId)
            assertTrue(e.isTemporary())
        }
    }
}
