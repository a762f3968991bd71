package com.obbelia.frittenfax.mail

import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Eine fertige Nachricht: Kopf, Text und Anhangdateien (Name, Datei). */
class MailMessage(
    val from: MailAddress,
    val to: List<MailAddress>,
    val cc: List<MailAddress> = emptyList(),
    val bcc: List<MailAddress> = emptyList(),
    val replyTo: String = "",
    val subject: String,
    val body: String,
    val attachments: List<Pair<String, File>> = emptyList(),
    val date: Date = Date(),
) {
    val boundary = "=_" + UUID.randomUUID().toString().replace("-", "")
    val messageId = "<" + UUID.randomUUID() + "@" + from.address.substringAfterLast('@', "localhost") + ">"

    /** Alle Empfänger des SMTP-Umschlags. */
    val recipients: List<String> get() = (to + cc + bcc).map { it.address }.distinct()
}

/**
 * Schreibt eine [MailMessage] als MIME-Nachricht (RFC 5322/2045): multipart/mixed
 * mit einem UTF-8-Textteil und je Anhang einem Base64-Teil. Nicht-ASCII in
 * Kopfzeilen wird nach RFC 2047, in Dateinamen zusätzlich nach RFC 2231 kodiert.
 */
object MimeWriter {

    private const val LINE = 76

    fun write(message: MailMessage, out: OutputStream) {
        val w = { s: String -> out.write(s.toByteArray(Charsets.US_ASCII)) }
        w(header(message))
        w(textPart(message))
        for ((name, file) in message.attachments) {
            w(attachmentHead(message, name))
            base64(file, out)
        }
        w("--${message.boundary}--\r\n")
        out.flush()
    }

    /** Genaue Größe der Ausgabe von [write], ohne die Anhänge zu lesen. */
    fun estimateSize(message: MailMessage): Long {
        var n = header(message).length.toLong() + textPart(message).length
        for ((name, file) in message.attachments) {
            n += attachmentHead(message, name).length + base64Length(file.length())
        }
        return n + "--${message.boundary}--\r\n".length
    }

    private fun header(m: MailMessage): String = buildString {
        append("Date: ").append(SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(m.date)).append("\r\n")
        append("From: ").append(address(m.from)).append("\r\n")
        if (m.to.isNotEmpty()) append("To: ").append(m.to.joinToString(", ") { address(it) }).append("\r\n")
        if (m.cc.isNotEmpty()) append("Cc: ").append(m.cc.joinToString(", ") { address(it) }).append("\r\n")
        if (m.replyTo.isNotBlank()) append("Reply-To: ").append(m.replyTo.trim()).append("\r\n")
        append("Message-ID: ").append(m.messageId).append("\r\n")
        append("Subject: ").append(encodeWord(m.subject)).append("\r\n")
        append("MIME-Version: 1.0\r\n")
        append("Content-Type: multipart/mixed; boundary=\"").append(m.boundary).append("\"\r\n")
        append("\r\n")
    }

    private fun textPart(m: MailMessage): String = buildString {
        append("--").append(m.boundary).append("\r\n")
        append("Content-Type: text/plain; charset=UTF-8\r\n")
        append("Content-Transfer-Encoding: base64\r\n\r\n")
        append(wrap(Base64.getEncoder().encodeToString(m.body.replace("\r\n", "\n").replace("\n", "\r\n").toByteArray())))
    }

    private fun attachmentHead(m: MailMessage, name: String): String = buildString {
        val type = if (name.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "application/octet-stream"
        append("--").append(m.boundary).append("\r\n")
        append("Content-Type: ").append(type).append("; name=\"").append(encodeWord(name)).append("\"\r\n")
        append("Content-Transfer-Encoding: base64\r\n")
        append("Content-Disposition: attachment; ")
        if (isAscii(name)) append("filename=\"").append(name.replace("\"", "")).append("\"")
        else append("filename*=UTF-8''").append(percent(name))
        append("\r\n\r\n")
    }

    /** Name <adresse>, der Name nach RFC 2047 wenn nötig. */
    internal fun address(a: MailAddress): String =
        if (a.name.isBlank()) a.address
        else if (isAscii(a.name) && a.name.none { it in "()<>[]:;@\\,.\"" }) "${a.name} <${a.address}>"
        else if (isAscii(a.name)) "\"${a.name.replace("\\", "\\\\").replace("\"", "\\\"")}\" <${a.address}>"
        else "${encodeWord(a.name)} <${a.address}>"

    /** RFC 2047 B-Kodierung, in Wörter von höchstens 75 Zeichen geteilt. */
    internal fun encodeWord(text: String): String {
        if (isAscii(text) && text.none { it == '\r' || it == '\n' }) return text
        val words = mutableListOf<String>()
        val chunk = StringBuilder()
        var bytes = 0
        // Höchstens 45 Byte je Wort: Base64 davon (60) plus "=?UTF-8?B??=" (12) bleibt unter 75.
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val s = String(Character.toChars(cp))
            val len = s.toByteArray().size
            if (bytes + len > 45) {
                words += chunk.toString(); chunk.clear(); bytes = 0
            }
            chunk.append(s); bytes += len
            i += Character.charCount(cp)
        }
        if (chunk.isNotEmpty()) words += chunk.toString()
        return words.joinToString("\r\n ") { "=?UTF-8?B?" + Base64.getEncoder().encodeToString(it.toByteArray()) + "?=" }
    }

    private fun isAscii(s: String) = s.all { it.code in 32..126 }

    private fun percent(s: String): String = buildString {
        for (b in s.toByteArray()) {
            val c = b.toInt() and 0xff
            if (c.toChar().isLetterOrDigit() && c < 128 || c.toChar() in "-._~") append(c.toChar())
            else append('%').append("%02X".format(c))
        }
    }

    private fun wrap(b64: String): String = buildString {
        var i = 0
        while (i < b64.length) {
            append(b64, i, minOf(i + LINE, b64.length)).append("\r\n")
            i += LINE
        }
    }

    /** Base64 in Zeilen zu 76 Zeichen, Block für Block aus der Datei. */
    private fun base64(file: File, out: OutputStream) {
        // 57 Byte ergeben genau eine Zeile zu 76 Zeichen.
        val buf = ByteArray(57 * 1024)
        file.inputStream().use { input ->
            while (true) {
                var n = 0
                while (n < buf.size) {
                    val r = input.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                if (n == 0) break
                out.write(wrap(Base64.getEncoder().encodeToString(buf.copyOf(n))).toByteArray(Charsets.US_ASCII))
                if (n < buf.size) break
            }
        }
    }

    private fun base64Length(size: Long): Long {
        val chars = (size + 2) / 3 * 4
        val lines = (chars + LINE - 1) / LINE
        return chars + lines * 2
    }
}
