// Stand-in for a SIP provider (registrar and proxy), not part of the app. It runs on this machine
// for the tests: REGISTER with digest auth (401), INVITE with proxy auth (407), and requests and
// responses routed statelessly over UDP between the accounts registered with it, so that one app
// account can call (fax) another. Two kinds of extensions of its own: an echo extension rings,
// answers with G.711 and sends every RTP packet back where it came from; a busy extension answers
// 486. The app reaches it through the SIP server it is given in its settings (127.0.0.1:<port>).
package stubs.sip

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class SipStandIn(
    /** Benutzer → Passwort der Konten. */
    private val accounts: Map<String, String>,
    private val realm: String = "sip.stand-in",
    port: Int = 0,
    /** Nebenstellen, die klingeln, annehmen und RTP zurückschicken. */
    private val echo: Set<String> = emptySet(),
    /** Nebenstellen, die besetzt sind. */
    private val busy: Set<String> = emptySet(),
    /** So lange klingelt eine Echo-Nebenstelle vor der Annahme. */
    private val ringMs: Long = 1_000,
) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val port: Int get() = socket.localPort

    /** Benutzer → aktuelle Adresse seiner Anmeldung. */
    val bindings = ConcurrentHashMap<String, InetSocketAddress>()
    /** Jede empfangene Anfrage (Methode und Benutzer), zum Nachsehen. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val nonce = hex(md5(System.nanoTime().toString()))
    private val answered = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var running = true
    private val echoCalls = ConcurrentHashMap<String, EchoCall>()
    /** RTP-Pakete, die die Echo-Nebenstellen zurückgeschickt haben. */
    val echoedPackets = java.util.concurrent.atomic.AtomicInteger()

    init {
        thread(isDaemon = true, name = "sip-stand-in") {
            val buf = ByteArray(65_535)
            while (running) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: Exception) { break }
                val from = InetSocketAddress(packet.address, packet.port)
                runCatching { handle(Msg.parse(String(buf, 0, packet.length, Charsets.UTF_8)), from) }
            }
        }
    }

    override fun close() {
        running = false
        echoCalls.values.forEach { it.media.close() }
        socket.close()
    }

    companion object {
        /** Alone: `SipStandIn <port> <user>=<password> ...`; prints its address and runs until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.isNotEmpty()) { "usage: SipStandIn <port> <user>=<password> ..." }
            val accounts = args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
            val sip = SipStandIn(accounts, port = args[0].toInt())
            println("SIP stand-in at 127.0.0.1:${sip.port}, realm sip.stand-in, accounts ${accounts.keys.joinToString()}")
            Thread.currentThread().join()
        }
    }

    private fun handle(m: Msg, from: InetSocketAddress) {
        if (!m.isRequest) return forwardResponse(m)
        // Absenderadresse in der obersten Via vermerken (received/rport).
        val via = m.headers.indexOfFirst { it.first.equals("Via", true) || it.first == "v" }
        if (via >= 0) {
            val v = m.headers[via].second.replace(";rport", "").replace(Regex(";received=[^;]*"), "")
            m.headers[via] = "Via" to "$v;received=${from.address.hostAddress};rport=${from.port}"
        }
        log += "${m.method} ${userOf(m.uri)}"
        echoCalls[m.header("Call-ID")]?.let { return echoRequest(it, m, from) }
        when (m.method) {
            "REGISTER" -> register(m, from)
            "INVITE" -> invite(m, from)
            "ACK" -> if (m.topBranch() !in answered) route(m, from)
            else -> route(m, from)
        }
    }

    private fun register(m: Msg, from: InetSocketAddress) {
        val user = userOf(m.header("To") ?: "")
        if (!authorized(m, "Authorization", user)) {
            return send(m.response(401, "Unauthorized").add("WWW-Authenticate", challenge()), from)
        }
        val expires = m.header("Expires")?.trim()?.toIntOrNull() ?: 3600
        // The binding is the address the REGISTER arrived from rather than its Contact URI, which
        // an RFC 3261 registrar stores, and each user keeps only the newest one.
        if (expires == 0) bindings.remove(user) else bindings[user] = from
        val res = m.response(200, "OK")
        // Only the request's own Contact comes back, whereas an RFC 3261 registrar lists every
        // current binding of the address-of-record in its 200 OK.
        if (expires > 0) res.add("Contact", "${m.header("Contact")};expires=$expires")
        send(res, from)
    }

    private fun invite(m: Msg, from: InetSocketAddress) {
        val caller = userOf(m.header("From") ?: "")
        // Ein INVITE im Dialog (Re-INVITE) trägt einen To-Tag und geht ohne Anmeldung durch.
        if (tagOf(m.header("To")).isEmpty()) {
            if (!authorized(m, "Proxy-Authorization", caller)) {
                answered += m.topBranch()
                return send(m.response(407, "Proxy Authentication Required").add("Proxy-Authenticate", challenge()), from)
            }
            val callee = userOf(m.uri)
            if (callee in busy) {
                answered += m.topBranch()
                return send(m.response(486, "Busy Here"), from)
            }
            if (callee in echo) return answerEcho(m, from)
            if (bindings[callee] == null) {
                answered += m.topBranch()
                return send(m.response(404, "Not Found"), from)
            }
            m.set("P-Asserted-Identity", "<sip:$caller@$realm>")
            m.remove("Proxy-Authorization")
        }
        route(m, from)
    }

    /** Anfrage weiterreichen: an die Anmeldung des Benutzers, sonst an Host:Port der Request-URI. */
    private fun route(m: Msg, from: InetSocketAddress) {
        val target = bindings[userOf(m.uri)] ?: hostPortOf(m.uri) ?: return
        if (target.port == port && target.address.isLoopbackAddress) return
        if (m.method != "ACK") {
            if (target == from && m.method == "INVITE" && tagOf(m.header("To")).isEmpty()) {
                return send(m.response(482, "Loop Detected"), from)
            }
        }
        val forwards = (m.header("Max-Forwards")?.trim()?.toIntOrNull() ?: 70) - 1
        if (forwards < 0) return send(m.response(483, "Too Many Hops"), from)
        m.set("Max-Forwards", forwards.toString())
        // Zustandslos: der eigene Zweig folgt aus dem des Absenders, so passen CANCEL und ACK dazu.
        m.headers.add(0, "Via" to "SIP/2.0/UDP 127.0.0.1:$port;branch=z9hG4bK-si${hex(md5(m.topBranch())).take(16)}")
        send(m, target)
    }

    private fun forwardResponse(m: Msg) {
        val vias = m.headers.withIndex().filter { it.value.first.equals("Via", true) || it.value.first == "v" }
        if (vias.size < 2 || !vias[0].value.second.contains("127.0.0.1:$port")) return
        m.headers.removeAt(vias[0].index)
        val next = vias[1].value.second
        val host = Regex(";received=([^;]+)").find(next)?.groupValues?.get(1)
            ?: next.substringAfter(' ').substringBefore(';').substringBeforeLast(':')
        val port = Regex(";rport=(\\d+)").find(next)?.groupValues?.get(1)?.toInt()
            ?: next.substringAfter(' ').substringBefore(';').substringAfterLast(':').toIntOrNull() ?: 5060
        send(m, InetSocketAddress(InetAddress.getByName(host), port))
    }

    /** Ein Anruf bei einer Echo-Nebenstelle. */
    private class EchoCall(val invite: Msg, val from: InetSocketAddress, val tag: String, val media: DatagramSocket) {
        @Volatile var answered = false
        @Volatile var ended = false
    }

    private fun answerEcho(m: Msg, from: InetSocketAddress) {
        val pt = Regex("(?m)^m=audio \\d+ RTP/AVP ([0-9 ]+)").find(m.body)?.groupValues?.get(1)
            ?.split(' ')?.firstOrNull { it == "8" || it == "0" }
        answered += m.topBranch()
        if (pt == null) return send(m.response(488, "Not Acceptable Here"), from)
        val call = EchoCall(m, from, hex(md5(m.header("Call-ID").orEmpty())).take(8),
            DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))
        echoCalls[m.header("Call-ID").orEmpty()] = call
        send(withTag(m.response(180, "Ringing"), call), from)
        thread(isDaemon = true, name = "sip-echo") {
            Thread.sleep(ringMs)
            if (call.ended) return@thread
            val sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" +
                "m=audio ${call.media.localPort} RTP/AVP $pt\r\na=rtpmap:$pt ${if (pt == "8") "PCMA" else "PCMU"}/8000\r\na=sendrecv\r\n"
            val ok = withTag(m.response(200, "OK"), call)
                .add("Contact", "<sip:${userOf(m.uri)}@127.0.0.1:$port>")
                .add("Content-Type", "application/sdp")
            call.answered = true
            // Over UDP an RFC 3261 server retransmits its 2xx until the ACK arrives; here the 200
            // OK goes out once.
            send(Msg(ok.first, ok.headers, sdp), from)
            // Jedes Paket zurück an seinen Absender, bis aufgelegt ist.
            val buf = ByteArray(2048)
            while (!call.ended) {
                val packet = DatagramPacket(buf, buf.size)
                try { call.media.receive(packet) } catch (_: Exception) { break }
                runCatching { call.media.send(DatagramPacket(buf, packet.length, packet.socketAddress)) }
                echoedPackets.incrementAndGet()
            }
        }
    }

    /** Anfragen im Anruf einer Echo-Nebenstelle: ACK, BYE, CANCEL; ein wiederholtes INVITE nicht. */
    private fun echoRequest(call: EchoCall, m: Msg, from: InetSocketAddress) {
        // A re-INVITE within an echo call gets no response, while RFC 3261 has a server answer
        // every INVITE; any method not listed here gets 200 OK, where one it does not support
        // would get 405 or 501.
        when (m.method) {
            "BYE" -> {
                send(m.response(200, "OK"), from)
                end(call)
            }
            "CANCEL" -> {
                send(m.response(200, "OK"), from)
                if (!call.answered) {
                    send(withTag(call.invite.response(487, "Request Terminated"), call), call.from)
                    end(call)
                }
            }
            "ACK", "INVITE" -> {}
            else -> send(m.response(200, "OK"), from)
        }
    }

    private fun end(call: EchoCall) {
        call.ended = true
        call.media.close()
        echoCalls.remove(call.invite.header("Call-ID"))
    }

    private fun withTag(res: Msg, call: EchoCall): Msg {
        val i = res.headers.indexOfFirst { it.first == "To" }
        res.headers[i] = "To" to res.headers[i].second.replace(";tag=si", "") + ";tag=${call.tag}"
        return res
    }

    private fun challenge() = "Digest realm=\"$realm\", nonce=\"$nonce\", qop=\"auth\", algorithm=MD5"

    /** Prüft die Digest-Antwort gegen das gespeicherte Passwort. */
    private fun authorized(m: Msg, header: String, user: String): Boolean {
        val auth = m.header(header) ?: return false
        val p = Regex("""(\w+)="?([^",]*)"?""").findAll(auth.removePrefix("Digest"))
            .associate { it.groupValues[1] to it.groupValues[2] }
        val password = accounts[p["username"]] ?: return false
        if (p["username"] != user || p["nonce"] != nonce) return false
        val ha1 = hex(md5("${p["username"]}:$realm:$password"))
        val ha2 = hex(md5("${m.method}:${p["uri"]}"))
        val expected = if (p["qop"] != null) hex(md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2"))
        else hex(md5("$ha1:$nonce:$ha2"))
        return expected == p["response"]
    }

    private fun send(m: Msg, to: InetSocketAddress) {
        val data = m.encode()
        runCatching { socket.send(DatagramPacket(data, data.size, to)) }
    }

    private fun userOf(uri: String): String {
        val inner = if ('<' in uri) uri.substringAfter('<').substringBefore('>') else uri
        return inner.substringAfter(':').substringBefore('@', "").substringBefore(';')
    }

    private fun hostPortOf(uri: String): InetSocketAddress? {
        val hp = uri.substringAfter('@').substringBefore(';').substringBefore('>')
        val port = hp.substringAfterLast(':', "").toIntOrNull() ?: return null
        return InetSocketAddress(InetAddress.getByName(hp.substringBeforeLast(':')), port)
    }

    private fun tagOf(h: String?) = Regex(";tag=([^;]+)").find(h ?: "")?.groupValues?.get(1).orEmpty()

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray())
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** Eine SIP-Nachricht, so weit der Stand-in sie braucht. */
    private class Msg(val first: String, val headers: MutableList<Pair<String, String>>, val body: String) {
        val isRequest get() = !first.startsWith("SIP/2.0")
        val method get() = first.substringBefore(' ')
        val uri get() = first.split(' ')[1]

        fun header(name: String) = headers.firstOrNull { it.first.equals(name, true) }?.second
        fun set(name: String, value: String) = apply { remove(name); headers += name to value }
        fun add(name: String, value: String) = apply { headers += name to value }
        fun remove(name: String) { headers.removeAll { it.first.equals(name, true) } }
        fun topBranch() = Regex(";branch=([^;]+)").find(headers.first { it.first.equals("Via", true) || it.first == "v" }.second)?.groupValues?.get(1).orEmpty()

        fun response(code: Int, reason: String): Msg {
            val res = Msg("SIP/2.0 $code $reason", mutableListOf(), "")
            headers.filter { it.first.equals("Via", true) || it.first == "v" }.forEach { res.headers += "Via" to it.second }
            for (h in listOf("From", "To", "Call-ID", "CSeq")) res.headers += h to (header(h) ?: "")
            if (code >= 300 && !res.headers[res.headers.indexOfFirst { it.first == "To" }].second.contains("tag=")) {
                val i = res.headers.indexOfFirst { it.first == "To" }
                res.headers[i] = "To" to res.headers[i].second + ";tag=si"
            }
            return res
        }

        fun encode(): ByteArray {
            val sb = StringBuilder(first).append("\r\n")
            headers.filter { !it.first.equals("Content-Length", true) && it.first != "l" }
                .forEach { sb.append(it.first).append(": ").append(it.second).append("\r\n") }
            val bytes = body.toByteArray(Charsets.UTF_8)
            sb.append("Content-Length: ${bytes.size}\r\n\r\n")
            return sb.toString().toByteArray(Charsets.UTF_8) + bytes
        }

        companion object {
            /**
             * Folded header lines are not joined and comma-separated values stay in one entry; of
             * the compact header names only v (in Via lookups) and l (dropped when encoding) are
             * recognised, unlike full SIP parsing.
             */
            fun parse(text: String): Msg {
                val head = text.substringBefore("\r\n\r\n")
                val lines = head.split("\r\n")
                val headers = lines.drop(1).filter { ':' in it }
                    .map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }.toMutableList()
                return Msg(lines[0], headers, text.substringAfter("\r\n\r\n", ""))
            }
        }
    }
}
