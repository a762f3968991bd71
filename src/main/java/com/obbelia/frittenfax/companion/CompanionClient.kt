/*
 * Sends signed HTTP requests to the paired PC on the local network and finds the PC again over
 * UDP. request adds three headers (device id, clock time, and an HMAC over method, path, time and
 * body hash), then hands off to send. pair posts without signature headers and carries the device
 * key sealed with the pairing code instead. send tries the hosts in order and moves on only when a
 * connection cannot be opened or written to; a non-2xx reply becomes a CompanionException through
 * errorOf. All calls block.
 */
package com.obbelia.frittenfax.companion

import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/**
 * HTTP zum PC-Begleiter im lokalen Netz. Jede Anfrage trägt die Geräte-Id, die Zeit und eine
 * Signatur mit dem Geräteschlüssel; die bekannten Adressen werden der Reihe nach versucht.
 * Blockiert: nur außerhalb des Main-Threads aufrufen.
 */
class CompanionClient(private val clock: () -> Long = clockSource) {

    fun request(
        target: CompanionTarget,
        method: String,
        path: String,
        body: ByteArray = ByteArray(0),
        timeoutMs: Int = TIMEOUT_MS,
    ): CompanionResponse {
        // The clock is read once, so the time in the header and the time inside the signature are
        // the same value.
        val time = clock()
        val headers = mapOf(
            "X-FF-Device" to target.deviceId,
            "X-FF-Time" to time.toString(),
            "X-FF-Sign" to CompanionCrypto.sign(target.deviceKey, method, "/$path", time, body),
        )
        // The signature covers "/" + path, which is the path part of the URL that send builds.
        return send(target.hosts, target.port, method, path, body, timeoutMs, headers)
    }

    /** Koppeln: der Geräteschlüssel geht mit dem Code verschlüsselt an den PC. */
    fun pair(offer: PairOffer, id: ByteArray, name: String): PairResult {
        // Nonce and sealed key both come back base64url-encoded from seal.
        val (nonce, sealed) = CompanionCrypto.seal(offer.code, id)
        val body = JSONObject()
            .put("pc", offer.pcId)
            .put("device", CompanionCrypto.deviceIdOf(id))
            .put("name", name)
            .put("nonce", nonce)
            .put("key", sealed)
            .toString().toByteArray()
        val resp = send((listOf(offer.host) + offer.ips).filter { it.isNotBlank() }.distinct(),
            offer.port, "POST", "pair", body, TIMEOUT_MS, emptyMap())
        val o = resp.json()
        // A reply without a PC id is rejected as BAD_RESPONSE.
        val pcId = o.optString("pc").ifBlank { throw CompanionException(CompanionException.Kind.BAD_RESPONSE) }
        // When the PC names no address or port, the host and port that answered are used.
        return PairResult(pcId, o.optString("name"), o.optString("address").ifBlank { resp.host }, o.optInt("port", resp.port))
    }

    /**
     * Sucht den PC neu (UDP an seinen Port, an die bekannten Adressen und als Broadcast):
     * Anfrage „FFFIND1 <pcId>", Antwort „FFHERE1 <pcId> <port>". Null, wenn keiner antwortet.
     */
    fun find(target: CompanionTarget): Pair<String, Int>? = runCatching {
        // runCatching turns any socket failure, including the receive timeout, into null.
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // The timeout applies to each receive, so unrelated packets restart the wait.
            socket.soTimeout = FIND_TIMEOUT_MS
            val ask = "FFFIND1 ${target.pcId}".toByteArray()
            (target.hosts + BROADCAST).forEach { h ->
                runCatching { socket.send(DatagramPacket(ask, ask.size, InetAddress.getByName(h), target.port)) }
            }
            // Datagrams longer than 512 bytes are cut off.
            val buf = ByteArray(512)
            var found: Pair<String, Int>? = null
            // Ends with the answer, or with the receive timeout (then null).
            while (found == null) {
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                // For example, "FFHERE1 abc 8765" splits into three parts and, if abc is the pcId,
                // gives the sender's address with port 8765.
                val parts = String(packet.data, 0, packet.length).trim().split(' ')
                if (parts.size == 3 && parts[0] == "FFHERE1" && parts[1] == target.pcId) {
                    // The address comes from the packet's sender, not from the text; a non-numeric
                    // port skips the packet and keeps waiting.
                    found = packet.address.hostAddress.orEmpty() to (parts[2].toIntOrNull() ?: continue)
                }
            }
            found
        }
    }.getOrNull()

    private fun send(
        hosts: List<String>, port: Int, method: String, path: String, body: ByteArray,
        timeoutMs: Int, headers: Map<String, String>,
    ): CompanionResponse {
        // With an empty host list, the loop is skipped and UNREACHABLE is thrown.
        for (host in hosts) {
            val conn = try {
                (URL("http://${if (':' in host) "[$host]" else host}:$port/$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = timeoutMs
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                    if (body.isNotEmpty()) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setFixedLengthStreamingMode(body.size)
                        // Writing the body opens the connection, so a failure here also moves on
                        // to the next host.
                        outputStream.use { it.write(body) }
                    }
                }
            } catch (e: IOException) {
                continue
            }
            try {
                val code = conn.responseCode
                // Parameters are stripped, e.g. "application/json; charset=utf-8" becomes
                // "application/json" and then "json".
                val type = conn.contentType.orEmpty().substringBefore(';').trim()
                // A missing error stream gives an empty body.
                val bytes = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                if (code in 200..299) {
                    return CompanionResponse(
                        when (type) {
                            "application/pdf" -> "pdf"
                            "application/json" -> "json"
                            else -> type
                        },
                        bytes, host, port,
                    )
                }
                // CompanionException is not an IOException, so it passes the catch below while
                // finally still disconnects.
                throw errorOf(code, bytes)
            } catch (e: IOException) {
                // Connected but no answer: not tried at the next address, the PC may have the request.
                throw CompanionException(CompanionException.Kind.UNREACHABLE)
            } finally {
                // Runs on every path, including the return of a successful response.
                conn.disconnect()
            }
        }
        // Reached only when no host could be opened.
        throw CompanionException(CompanionException.Kind.UNREACHABLE)
    }

    /** Fehlerantwort {"error": "code"|"tries"|...} oder nur der Status. */
    private fun errorOf(code: Int, body: ByteArray): CompanionException {
        // A body that is not JSON gives "", which matches no kind.
        val error = runCatching { JSONObject(String(body)).optString("error") }.getOrDefault("")
        // The "error" text is matched to a kind by name, ignoring case; SERVER is excluded so it
        // only comes from the status. {"error":"tries"} gives TRIES, while an unknown error with
        // 401 gives UNPAIRED.
        val kind = CompanionException.Kind.entries.firstOrNull { it.name.equals(error, true) && it != CompanionException.Kind.SERVER }
            ?: when (code) {
                401 -> CompanionException.Kind.UNPAIRED
                402 -> CompanionException.Kind.NEEDS_PRO
                403 -> CompanionException.Kind.NO_ACCESS
                else -> CompanionException.Kind.SERVER
            }
        return CompanionException(kind, code)
    }

    companion object {
        /**
         * Default read timeout; the connect timeout is separate and shorter.
         */
        const val TIMEOUT_MS = 15_000
        const val CONNECT_TIMEOUT_MS = 4_000
        const val FIND_TIMEOUT_MS = 1_500
        private const val BROADCAST = "255.255.255.255"
    }
}
