// Part of the FRITZ!Box stand-in (see FritzBox.kt): small helpers for its HTTP servers.
package stubs.fritzbox

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

internal fun httpServer(address: InetAddress, port: Int, handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(address, port), 16).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "fritzbox-http-$port").apply { isDaemon = true } }
        createContext("/") { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                runCatching { ex.reply(500, "text/plain", e.toString()) }
            } finally {
                ex.close()
            }
        }
        start()
    }

internal fun HttpExchange.reply(code: Int, type: String, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}

/** Die Parameter aus Query und (bei POST) Formular-Body. */
internal fun HttpExchange.params(): Map<String, String> {
    val body = if (requestMethod == "POST") requestBody.readBytes().toString(Charsets.UTF_8) else ""
    return listOfNotNull(requestURI.rawQuery, body.takeIf { '=' in it && !it.trimStart().startsWith("<") })
        .flatMap { it.split('&') }.filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}

internal fun randomHex(bytes: Int): String =
    ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * TLS in front of a plain server at [target]: each connection is decrypted and passed on, both
 * ways, until either side closes. (The JDK's own https server can leave a request unanswered when
 * it arrives in one packet with the end of the handshake.)
 */
internal class TlsFront(address: InetAddress, port: Int, tls: SSLContext, private val target: InetSocketAddress) : AutoCloseable {
    private val server = tls.serverSocketFactory.createServerSocket(port, 16, address)

    init {
        Thread({
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ pipe(client) }, "fritzbox-tls").apply { isDaemon = true }.start()
            }
        }, "fritzbox-tls-$port").apply { isDaemon = true }.start()
    }

    private fun pipe(client: Socket) = client.use { c ->
        Socket(target.address, target.port).use { s ->
            Thread {
                runCatching { c.getInputStream().copyTo(s.getOutputStream()) }
                runCatching { s.shutdownOutput() }
            }.apply { isDaemon = true }.start()
            runCatching { s.getInputStream().copyTo(c.getOutputStream()) }
        }
    }

    override fun close() = server.close()
}
