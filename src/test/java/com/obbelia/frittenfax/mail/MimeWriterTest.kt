/*
 * Writes MailMessage objects with MimeWriter into memory and parses the bytes back with Jakarta
 * Mail's MimeMessage. Header encoding, line limits, part order and the size estimate are therefore
 * checked as a mail reader sees them, not against fixed text.
 */
package com.obbelia.frittenfax.mail

import jakarta.mail.Multipart
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeUtility
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** MIME structure and headers as a mail reader parses them. */
class MimeWriterTest {

    /**
     * A temp file of the given size, filled with a repeating pattern so the content isn't all
     * zeros.
     */
    private fun file(size: Int) = File.createTempFile("att", ".pdf").apply { writeBytes(ByteArray(size) { (it * 7).toByte() }) }

    /**
     * A Session with empty Properties is enough for parsing; nothing is sent.
     */
    private fun parse(bytes: ByteArray) = MimeMessage(Session.getInstance(Properties()), bytes.inputStream())

    @Test
    fun multipartWithEncodedNamesAndAttachments() {
        // A zero-byte attachment checks the empty-part case; the 100 000-byte one spans many
        // encoded lines.
        val a = file(0)
        val b = file(100_000)
        // The comma in the display name must be quoted, and the long subject with umlauts needs
        // encoded and folded header lines.
        val message = MailMessage(
            from = MailAddress("fax@example.org", "Müller, Büro"),
            to = listOf(MailAddress("x@example.org", "Dr. X"), MailAddress("y@example.org")),
            replyTo = "antwort@example.org",
            subject = "Übertragungsbericht für einen sehr langen Betreff mit Umlauten äöü und noch mehr Text",
            body = "Zeile 1\nZeile ü",
            attachments = listOf("leer.pdf" to a, "Größe 100 kB.pdf" to b),
        )
        val out = ByteArrayOutputStream()
        MimeWriter.write(message, out)
        val bytes = out.toByteArray()

        // estimateSize must equal the exact number of bytes written; SmtpClientTest compares the
        // send progress against the same estimate.
        assertEquals(MimeWriter.estimateSize(message), bytes.size.toLong())
        // Every line stays within the 998-octet limit and is pure ASCII.
        assertTrue(bytes.all { it >= 0 })
        assertTrue(String(bytes).split("\r\n").all { it.length <= 998 })

        val m = parse(bytes)
        assertEquals(message.subject, m.subject)
        val from = m.from.single() as InternetAddress
        assertEquals("Müller, Büro", from.personal)
        assertEquals("fax@example.org", from.address)
        assertEquals(listOf("x@example.org", "y@example.org"), m.getRecipients(jakarta.mail.Message.RecipientType.TO).map { (it as InternetAddress).address })
        assertEquals("Dr. X", (m.getRecipients(jakarta.mail.Message.RecipientType.TO)[0] as InternetAddress).personal)
        // No cc was given, so no Cc header appears.
        assertNull(m.getRecipients(jakarta.mail.Message.RecipientType.CC))
        assertEquals("antwort@example.org", (m.replyTo.single() as InternetAddress).address)
        // The Message-ID header carries the id held on the MailMessage.
        assertEquals(message.messageId, m.messageID)
        assertTrue(m.isMimeType("multipart/mixed"))

        val parts = m.content as Multipart
        // One body part plus the two attachments.
        assertEquals(3, parts.count)
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"))
        // The "\n" in the body arrives as CRLF.
        assertEquals("Zeile 1\r\nZeile ü", parts.getBodyPart(0).content)
        assertEquals("leer.pdf", parts.getBodyPart(1).fileName)
        assertEquals(0, parts.getBodyPart(1).inputStream.readBytes().size)
        val big = parts.getBodyPart(2)
        // RFC 2231 in the disposition; the reader decodes it to the original name.
        assertEquals("Größe 100 kB.pdf", MimeUtility.decodeText(big.fileName))
        assertTrue(big.isMimeType("application/pdf"))
        assertArrayEquals(b.readBytes(), big.inputStream.readBytes())
    }

    @Test
    fun bccStaysOutOfTheHeaderButInTheEnvelope() {
        val self = MailAddress("fax@example.org")
        val message = MailMessage(self, listOf(MailAddress("x@example.org")), bcc = listOf(self), subject = "s", body = "b")
        val out = ByteArrayOutputStream()
        MimeWriter.write(message, out)
        // Only the To line is searched; the sender is a recipient through bcc alone.
        assertTrue("fax@example.org" !in String(out.toByteArray()).substringAfter("To:").substringBefore("\r\n"))
        assertNull(parse(out.toByteArray()).getHeader("Bcc"))
        // recipients lists to first, then bcc; these are the envelope addresses.
        assertEquals(listOf("x@example.org", "fax@example.org"), message.recipients)
    }
}
