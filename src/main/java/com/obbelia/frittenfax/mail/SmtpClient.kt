/*
 * Delivers one MailMessage over SMTP with TLS, trying the configured host first and then the
 * provider host known for the sender address. send walks the host list and opens a socket for each
 * host through connect, which wraps it in TLS at once unless the port is 25 or 587. The inner
 * Session then runs greeting, EHLO, an optional STARTTLS upgrade, login, envelope and DATA on that
 * socket. The volatile socket field holds the socket currently being opened, so abort can close it
 * from another thread and make the blocked call fail.
 */
package com.obbelia.frittenfax.mail

import com.obbelia.frittenfax.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/**
 * SMTP-Einlieferung (RFC 5321) mit TLS: auf den Ports 25 und 587 verlangt
 * sie STARTTLS, auf allen anderen (465) ist die Verbindung ab Beginn verschlüsselt. Angemeldet wird
 * mit AUTH PLAIN oder LOGIN, wenn ein Benutzer eingetragen ist. Ist der
 * eingetragene Host nicht erreichbar, wird der zur Absenderadresse bekannte
 * Anbieter-Host ([MailProviders]) versucht.
 */
class SmtpClient(private val cfg: MailConfig) {

    @Volatile private var socket: Socket? = null
    @Volatile private var aborted = false

    /** Bricht eine laufende Verbindung ab; [send] wirft dann. */
    fun abort() {
        aborted = true
        runCatching { socket?.close() }
    }

    /**
     * Liefert [message] ein; [onProgress] erhält die bisher geschriebenen Bytes.
     * Gibt den Host zurück, über den eingeliefert wurde.
     */
    fun send(message: MailMessage, onProgress: (Long) -> Unit): String {
        // Configured host first, then the provider host for the sender; distinct drops the second
        // when both are equal, so one host is not tried twice.
        val hosts = listOfNotNull(cfg.host.trim(), MailProviders.suggest(cfg.from)?.smtpHost).distinct()
        var last: SmtpException? = null
        for (host in hosts) {
            val s = try {
                connect(host)
            } catch (e: IOException) {
                // An abort surfaces as its own IOException instead of moving on to the next host.
                if (aborted) throw e
                // Only the latest connect failure is kept, and it is thrown when no host could be
                // reached.
                last = SmtpException(R.string.mail_err_connect, listOf(host), "connect $host: $e", e)
                continue
            }
            // Only connect failures lead to the next host; once connected, any delivery error
            // propagates. use closes the session socket on both success and failure.
            Session(s, host).use { it.deliver(message, onProgress) }
            return host
        }
        throw last ?: SmtpException(R.string.mail_err_not_set_up, message = "no host")
    }

    private fun connect(host: String): Socket {
        val factory = SSLContext.getDefault().socketFactory
        val plain = Socket()
        socket = plain
        // Checked after the socket is published: an abort before this point stops the connect, and
        // a later one closes the socket under it.
        if (aborted) throw IOException("aborted")
        plain.connect(InetSocketAddress(host, cfg.port), TIMEOUT_MS)
        plain.soTimeout = TIMEOUT_MS
        // Ports outside STARTTLS_PORTS, e.g. 465, get TLS directly over the connected socket;
        // autoClose true lets closing the TLS socket close the plain one too.
        return if (cfg.port !in STARTTLS_PORTS) {
            (factory.createSocket(plain, host, cfg.port, true) as SSLSocket).also { handshake(it, host) }
        } else plain
    }

    private fun handshake(s: SSLSocket, host: String) {
        // Hostnamen prüfen wie HTTPS.
        s.sslParameters = s.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        // Published before the handshake so that abort can interrupt it.
        socket = s
        s.startHandshake()
    }

    private inner class Session(var s: Socket, val host: String) : AutoCloseable {
        private var input: InputStream = BufferedInputStream(s.getInputStream())
        private var out: OutputStream = BufferedOutputStream(s.getOutputStream())

        fun deliver(message: MailMessage, onProgress: (Long) -> Unit) {
            try {
                expect(reply(), 220)
                var caps = ehlo()
                // A plain socket here means port 25 or 587; the server must advertise STARTTLS,
                // and there is no fallback to unencrypted delivery.
                if (s !is SSLSocket) {
                    if (caps.none { it.uppercase().startsWith("STARTTLS") }) {
                        throw SmtpException(R.string.mail_err_tls, listOf(host), "no STARTTLS at $host")
                    }
                    command("STARTTLS", 220)
                    val tls = SSLContext.getDefault().socketFactory.createSocket(s, host, cfg.port, true) as SSLSocket
                    handshake(tls, host)
                    // Reader and writer are rebuilt on the TLS streams, and EHLO is sent again
                    // because capabilities seen before STARTTLS are not reused.
                    s = tls
                    input = BufferedInputStream(tls.inputStream)
                    out = BufferedOutputStream(tls.outputStream)
                    caps = ehlo()
                }
                if (cfg.user.isNotBlank()) login(caps)
                command("MAIL FROM:<${message.from.address}>", 250)
                // 251 (user not local, will forward) also counts as accepted.
                for (rcpt in message.recipients) command("RCPT TO:<$rcpt>", 250, 251)
                command("DATA", 354)
                var sent = 0L
                // Body bytes pass through counting, then DotStuffing, then the buffered socket
                // stream; the final "." line below goes straight to out, so it is not doubled.
                val stuffing = DotStuffing(out)
                val counting = object : FilterOutputStream(stuffing) {
                    override fun write(b: ByteArray, off: Int, len: Int) {
                        stuffing.write(b, off, len)
                        sent += len
                        onProgress(sent)
                    }
                }
                MimeWriter.write(message, counting)
                writeLine(".")
                // Ab hier ist die Nachricht beim Server; bleibt die Antwort aus, ist unklar, ob sie ankam.
                val (code, text) = try {
                    reply()
                } catch (e: IOException) {
                    throw SmtpException(R.string.mail_err_unconfirmed, listOf(host), "no reply after DATA: $e", e,
                        unconfirmed = true)
                }
                expect(code to text, 250)
                // Failures here are ignored because the server has already accepted the message.
                runCatching { writeLine("QUIT") }
            } catch (e: SmtpException) {
                throw e
            } catch (e: SSLException) {
                throw SmtpException(R.string.mail_err_tls, listOf(host), "TLS $host: $e", e)
            } catch (e: IOException) {
                throw SmtpException(R.string.mail_err_connect, listOf(host), "I/O $host: $e", e)
            }
        }

        private fun ehlo(): List<String> {
            writeLine("EHLO localhost")
            val (code, text) = reply()
            expect(code to text, 250)
            // The first reply line is the server greeting; the rest are capability keywords such
            // as STARTTLS or AUTH PLAIN LOGIN.
            return text.lines().drop(1)
        }

        private fun login(caps: List<String>) {
            // Splitting on space and '=' handles both "AUTH PLAIN LOGIN" and "AUTH=LOGIN"; e.g.
            // "auth login plain" becomes [AUTH, LOGIN, PLAIN].
            val auth = caps.firstOrNull { it.uppercase().startsWith("AUTH") }?.uppercase()?.split(' ', '=') ?: emptyList()
            // PLAIN is used when offered or when LOGIN is not offered, which includes having no
            // AUTH line; LOGIN is used only when it is advertised without PLAIN.
            if ("PLAIN" in auth || "LOGIN" !in auth) {
                // The PLAIN token is an empty authorization identity, NUL, user, NUL, password,
                // all Base64-encoded.
                val token = b64("\u0000${cfg.user}\u0000${cfg.password}")
                command("AUTH PLAIN $token", 235)
            } else {
                command("AUTH LOGIN", 334)
                command(b64(cfg.user), 334)
                command(b64(cfg.password), 235)
            }
        }

        private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

        private fun command(line: String, vararg ok: Int): String {
            writeLine(line)
            return expect(reply(), *ok)
        }

        private fun expect(r: Pair<Int, String>, vararg ok: Int): String {
            val (code, text) = r
            // A code outside ok becomes an SmtpException carrying the code and the reply text
            // joined into one line.
            if (code !in ok) {
                throw SmtpException(R.string.mail_err_refused, listOf("$code " + text.lines().joinToString(" ")),
                    "SMTP $code $text", code = code)
            }
            return text
        }

        private fun writeLine(line: String) {
            out.write((line + "\r\n").toByteArray(Charsets.UTF_8))
            out.flush()
        }

        /** Eine (mehrzeilige) Antwort: Code und Text. */
        private fun reply(): Pair<Int, String> {
            val lines = mutableListOf<String>()
            while (true) {
                val line = readLine() ?: throw IOException("connection closed")
                if (line.length < 3) throw IOException("bad reply: $line")
                // Each line keeps only the text after the three-digit code and its separator
                // character.
                lines += line.drop(4)
                // A '-' in the fourth position marks a continuation: "250-SIZE" continues and "250
                // OK" ends. The code is taken from the final line.
                if (line.length == 3 || line[3] != '-') {
                    return (line.take(3).toIntOrNull() ?: throw IOException("bad reply: $line")) to
                        lines.joinToString("\n")
                }
            }
        }

        private fun readLine(): String? {
            val sb = StringBuilder()
            while (true) {
                // Bytes are read one at a time so nothing past the line end is consumed; each byte
                // becomes one char, and a trailing CR is removed.
                val c = input.read()
                // At end of stream a partial line is still returned; only an empty one gives null,
                // which reply treats as a closed connection.
                if (c < 0) return if (sb.isEmpty()) null else sb.toString()
                if (c == '\n'.code) return sb.toString().trimEnd('\r')
                sb.append(c.toChar())
            }
        }

        override fun close() {
            // After STARTTLS, s is the TLS socket, and its autoClose also closes the plain one.
            runCatching { s.close() }
        }
    }

    /** Verdoppelt Punkte am Zeilenanfang (RFC 5321, 4.5.2). */
    private class DotStuffing(private val target: OutputStream) : OutputStream() {
        /**
         * Starts true so that a dot at the very start of the message is doubled as well.
         */
        private var lineStart = true
        override fun write(b: Int) {
            if (lineStart && b == '.'.code) target.write('.'.code)
            target.write(b)
            // Only LF starts a new line; e.g. ".x\r\n..y" goes out as "..x\r\n...y".
            lineStart = b == '\n'.code
        }
        override fun write(b: ByteArray, off: Int, len: Int) {
            // Array writes go byte by byte through the single-byte path so that no dot at a line
            // start is missed.
            for (i in off until off + len) write(b[i].toInt())
        }
        override fun flush() = target.flush()
    }

    private companion object {
        /**
         * On these ports the connection begins in plain text and STARTTLS is required.
         */
        val STARTTLS_PORTS = setOf(25, 587)
        /**
         * Serves both as the connect timeout and as the read timeout for every reply.
         */
        const val TIMEOUT_MS = 30_000
    }
}
