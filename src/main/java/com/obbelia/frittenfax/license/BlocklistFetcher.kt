package com.obbelia.frittenfax.license

import java.net.HttpURLConnection
import java.net.URL

/**
 * Holt die öffentliche Sperrliste ([Blocklist.URL]) per `HttpURLConnection`.
 *
 * Liefert den Rohtext (höchstens [MAX_CHARS] Zeichen) oder null bei Fehlern (Netz,
 * HTTP-Status != 200, Timeout). Die Signaturprüfung passiert in [Blocklist.parse].
 */
object BlocklistFetcher {

    private const val MAX_CHARS = 64 * 1024

    /** Öffentlicher GET — null bei Fehlern. */
    fun fetch(
        url: String,
        userAgent: String,
        connectTimeoutMs: Int = 10_000,
        readTimeoutMs: Int = 20_000,
    ): String? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", userAgent)
            if (conn.responseCode == 200) {
                conn.inputStream.reader(Charsets.UTF_8).use { reader ->
                    val buf = CharArray(MAX_CHARS)
                    var read = 0
                    // A single read may return fewer characters than requested. Anything beyond
                    // 65,536 characters (64 * 1024) is cut off without an error.
                    while (read < buf.size) {
                        val n = reader.read(buf, read, buf.size - read)
                        if (n < 0) break
                        read += n
                    }
                    String(buf, 0, read)
                }
            } else {
                null
            }
        } finally {
            // This also runs after a non-200 status or an exception.
            conn.disconnect()
        }
    } catch (_: Exception) {
        null
    }
}
