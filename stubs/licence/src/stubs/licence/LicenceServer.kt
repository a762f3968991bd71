// Stand-in for the licence server that publishes the signed blocklist (the app's Blocklist.URL is a
// placeholder address). It refuses every request: it never hands out a list, so the app keeps the
// list it has. Start it on 127.0.0.1 and point the app at it through the setting
// LicenseStore.BLOCKLIST_URL.
package stubs.licence

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenceServer(port: Int = 0) : AutoCloseable {
    /** Requests answered (all refused). */
    @Volatile var requests = 0
        private set

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 4).apply {
        createContext("/") { ex ->
            ex.requestBody.close()
            requests++
            val body = "Zugriff verweigert\n".toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The blocklist's address on this server. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/sperrliste.txt"

    override fun close() = server.stop(0)
}
