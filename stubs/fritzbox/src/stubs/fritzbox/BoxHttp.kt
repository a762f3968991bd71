// Part of the FRITZ!Box stand-in (see FritzBox.kt): small helpers for its HTTP servers.
package stubs.fritzbox

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

internal fun httpServer(address: InetAddress, port: Int, tls: SSLContext? = null, handler: (HttpExchange) -> Unit): HttpServer =
    (if (tls == null) HttpServer.create(InetSocketAddress(address, port), 16)
    else HttpsServer.create(InetSocketAddress(address, port), 16).apply {
        // TLS 1.2: the JDK's https server can leave a TLS 1.3 connection unanswered after the
        // handshake (the client waits for the response until its read timeout).
        httpsConfigurator = object : HttpsConfigurator(tls) {
            override fun configure(params: HttpsParameters) {
                params.setSSLParameters(tls.defaultSSLParameters.apply { protocols = arrayOf("TLSv1.2") })
            }
        }
    }).apply {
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
