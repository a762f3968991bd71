package com.obbelia.frittenfax.phone

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Zerlegt einen Strom (TLS/TCP) in SIP-Nachrichten: der Header endet an der Leerzeile, die
 * Länge des Bodys kommt aus dem Content-Length-Header.
 */
internal object SipStreamFramer {
    private const val MAX_HEADER = 16 * 1024
    private const val MAX_BODY = 64 * 1024

    /** Die nächste Nachricht, oder null bei Strom-Ende. */
    fun next(input: InputStream): ByteArray? {
        val head = ByteArrayOutputStream()
        var tail = 0
        while (true) {
            val b = input.read()
            if (b < 0) return null
            // Führende CRLF vor einer Nachricht ignorieren.
            if (head.size() == 0 && (b == '\r'.code || b == '\n'.code)) continue
            head.write(b)
            // tail holds the last four bytes; 0x0D0A0D0A is CRLF CRLF, the empty line ending the
            // header.
            tail = (tail shl 8) or b
            if (tail == 0x0D0A0D0A) break
            if (head.size() > MAX_HEADER) throw IOException("SIP header too long")
        }

        val header = head.toString(Charsets.UTF_8.name())
        // "l" is the compact form; a missing or overflowing value means no body.
        val length = Regex("""(?im)^(?:content-length|l)\s*:\s*(\d+)\s*$""")
            .find(header)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        if (length > MAX_BODY) throw IOException("SIP body too long")

        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            // Stream end inside the body drops the partial message.
            if (n < 0) return null
            read += n
        }
        return head.toByteArray() + body
    }
}
