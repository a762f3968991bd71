/*
 * Runs the SIP side of one account over a single transport. start resolves the server, opens UDP
 * or TLS, and starts one receive thread and one registration thread. The receive thread parses
 * each message and either hands a response to the transaction waiting on the branch of its top Via
 * or dispatches a request by method to the incoming, re-INVITE, BYE, CANCEL and OPTIONS handling.
 * transact is the shared request path: it registers a queue for the branch, sends, resends over
 * UDP and waits for a final response. Calls are kept in a map keyed by Call-ID, and registration
 * state is published under lock so that waitRegistered can block on it.
 */
package com.obbelia.frittenfax.phone

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

/**
 * SIP-User-Agent eines Kontos: meldet sich beim Registrar an (Digest, UDP oder TLS), hält die
 * Anmeldung, nimmt eingehende Anrufe entgegen und wählt ausgehende. Alle Nachrichten laufen über
 * den Server bzw. Proxy des Kontos.
 */
class SipUserAgent(
    private val account: SipAccount,
    private val dnsServers: () -> List<InetAddress>,
    private val log: (String) -> Unit = {},
) {
    /** Lesbarer Stand der Anmeldung, z. B. „200 OK“ oder der Grund des Scheiterns. */
    @Volatile var regText: String = ""
        private set

    /** SIP-Code der letzten REGISTER-Antwort; 0, solange keine kam. */
    @Volatile var regCode: Int = 0
        private set

    // Set only by report, under lock, and cleared by stop after the unregister attempt.
    @Volatile var registered: Boolean = false
        private set

    /** Adresse und Port, unter denen der Server uns sieht (Via received/rport). */
    @Volatile var publicAddress: Pair<String, Int>? = null
        private set

    // Stays 0 until start has opened a transport.
    val localSipPort: Int get() = transport?.localPort ?: 0

    private val domain = SipServer.domainOf(account)
    // The Digest user falls back to the account user when no separate auth user is set.
    private val authUser = account.authUser.ifEmpty { account.user }
    @Volatile private var transport: Transport? = null
    @Volatile private var running = false
    // Until setOnIncoming replaces it, this handler calls reject(486) on each incoming call.
    @Volatile private var onIncoming: (SipCall) -> Unit = { it.reject(486) }
    // Monitor for regCode, regText, registered and attempted; report and stop notify it, and
    // waitRegistered waits on it.
    private val lock = Object()
    // Becomes true after the first REGISTER outcome, so waitRegistered can tell a failed attempt
    // from no attempt yet.
    private var attempted = false
    // Maps the branch of a pending client transaction to the queue that receiveLoop fills with its
    // responses.
    private val waiters = ConcurrentHashMap<String, LinkedBlockingQueue<SipMessage>>()
    private val calls = ConcurrentHashMap<String, SipCall>()
    private var registrar: Thread? = null

    fun setOnIncoming(handler: (SipCall) -> Unit) {
        onIncoming = handler
    }

    /** Server auflösen, Verbindung öffnen und die Anmeldung starten; false mit [regText] bei Fehlern. */
    fun start(): Boolean {
        // If resolution yields no address, start returns false with regText set to the reason.
        val target = SipServer.resolve(account, domain, dnsServers, ::logLine)
        val address = target.address ?: return fail("SIP-Server nicht gefunden: $domain")
        val t = try {
            // secure selects TLS, with the certificate checked against verifyHost; otherwise UDP
            // is used. Connection and handshake failures arrive as IOException.
            if (account.secure) StreamTransport(address, target.verifyHost) else UdpTransport(address)
        } catch (e: IOException) {
            return fail("Keine Verbindung zu ${address.hostString}:${address.port} (${e.message ?: e.javaClass.simpleName})")
        }
        // transport and running are set before the threads start, because both loops exit at once
        // while running is false.
        transport = t
        running = true
        logLine("SIP: ${t.name} ${t.localHost}:${t.localPort} → ${address.hostString}:${address.port}")
        thread(isDaemon = true, name = "sip-rx") { receiveLoop(t) }
        // The thread is kept so that stop can interrupt it.
        registrar = thread(isDaemon = true, name = "sip-register") { registerLoop() }
        return true
    }

    /** Wartet höchstens [ms] auf die Anmeldung; false auch, sobald sie endgültig scheitert. */
    fun waitRegistered(ms: Long): Boolean {
        val deadline = System.currentTimeMillis() + ms
        synchronized(lock) {
            // The wait ends on success, on a completed attempt with code 300 or higher (including
            // the 408 reported when no answer came), or when stop clears running. report and stop
            // wake it through notifyAll.
            while (!registered && !(attempted && regCode >= 300) && running) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // left is always positive here, because a non-positive value breaks out first.
                lock.wait(left)
            }
        }
        // Returns the current flag, so a timeout before any answer yields false.
        return registered
    }

    /** Abmelden (höchstens [ms] warten), laufende Anrufe beenden, Verbindung schließen. */
    fun stop(ms: Long) {
        // A second stop, or a stop before start, does nothing.
        if (!running) return
        // Open calls get a BYE or CANCEL through hangup before the transport is closed.
        calls.values.forEach { if (!it.ended) hangup(it) }
        // The interrupt ends the thread's sleep, or its poll inside transact, and registerLoop
        // returns on the InterruptedException.
        registrar?.interrupt()
        if (registered) {
            // Expires 0 removes the binding. This runs on the caller's thread, each REGISTER waits
            // at most ms, and failures are ignored so shutdown continues.
            runCatching { sendRegister(expires = 0, timeoutMs = ms) }
            registered = false
        }
        // Clearing running ends both loops and any transact still waiting.
        running = false
        synchronized(lock) { lock.notifyAll() }
        // Each remaining call is ended with its code when that is above 0, otherwise with 487.
        calls.values.forEach { it.end(it.code.takeIf { c -> c > 0 } ?: 487) }
        transport?.close()
    }

    /** Ausgehender Anruf an [callee] (Rufnummer oder SIP-URI); mit [srtp] bietet er SRTP an. */
    fun placeCall(callee: String, t38: T38Mode, srtp: Boolean = false): SipCall {
        // start must have run first; the Call-ID is 20 random hex characters followed by the local
        // host.
        val t = transport ?: throw IllegalStateException("SIP user agent not started")
        val call = SipCall(this, "${SipDigest.randomHex(10)}@${t.localHost}", true, InetAddress.getByName(t.localHost))
        call.setT38Mode(t38)
        if (srtp) call.localKeys = SrtpKeys.random()
        call.localUri = "sip:${account.user}@$domain"
        // A bare number such as 0301234 becomes sip:0301234@domain; a sip: or sips: URI is used as
        // given.
        call.remoteUri = if (callee.startsWith("sip:") || callee.startsWith("sips:")) callee else "sip:$callee@$domain"
        // The target starts equal to the remote URI and is replaced by the Contact of a 2xx
        // answer.
        call.remoteTarget = call.remoteUri
        call.remoteNumber = callee
        // The call is stored before the INVITE thread starts, so messages for this Call-ID can
        // find it.
        calls[call.callId] = call
        // The INVITE runs on its own thread; the call is returned at once and reports progress
        // through its state and events.
        thread(isDaemon = true, name = "sip-invite") { runInvite(call) }
        return call
    }

    internal fun logLine(text: String) = log(text)

    private fun fail(text: String): Boolean {
        regText = text
        logLine(text)
        return false
    }

    // === Anmeldung ===

    private val regCallId by lazy { "${SipDigest.randomHex(10)}@${transport?.localHost}" }
    private val regTag = SipDigest.randomHex(6)
    private var regCseq = 1
    // The last challenge is reused on later REGISTERs with a growing nonce count, until a new
    // 401/407 replaces it and resets the count.
    private var challenge: SipDigest.Challenge? = null
    private var challengeHeader = "Authorization"
    private var nonceCount = 0

    private fun registerLoop() {
        while (running) {
            val next = try {
                // Asks for 600 seconds; sendRegister already handles one authentication round.
                val res = sendRegister(expires = 600, timeoutMs = 32_000)
                when {
                    res == null -> {
                        report(408, "Keine Antwort vom SIP-Server", false)
                        // When no response arrives at all, the next attempt follows after 30 s.
                        30_000L
                    }
                    res.code in 200..299 -> {
                        // The granted time comes from the first Contact expires parameter, else
                        // the Expires header, else 600.
                        val expires = res.headers("Contact").mapNotNull { SipMessage.param(it, "expires").toIntOrNull() }.firstOrNull()
                            ?: res.header("Expires")?.trim()?.toIntOrNull() ?: 600
                        val via = res.headers("Via").firstOrNull()
                        // received and rport in our top Via show the address the server saw; a
                        // missing part falls back to the local host or the local port.
                        val received = SipMessage.param(via, "received")
                        val rport = SipMessage.param(via, "rport").toIntOrNull()
                        if (received.isNotEmpty() || rport != null) {
                            publicAddress = received.ifEmpty { transport?.localHost.orEmpty() } to (rport ?: localSipPort)
                        }
                        // The next refresh is due after half the granted time, but no sooner than
                        // 10 s: expires 600 gives 300 000 ms, and expires 10 gives 10 000 ms.
                        report(res.code, "${res.code} ${res.reason}", true)
                        (expires * 1000L / 2).coerceAtLeast(10_000L)
                    }
                    else -> {
                        report(res.code, "${res.code} ${res.reason}", false)
                        // Any other final code, including a 401/407 left after the one retry, is
                        // tried again after 60 s.
                        60_000L
                    }
                }
            } catch (_: InterruptedException) {
                // An interrupt from stop ends the loop.
                return
            }
            try { Thread.sleep(next) } catch (_: InterruptedException) { return }
        }
    }

    // Updates all registration fields in one locked block and wakes waitRegistered.
    private fun report(code: Int, text: String, ok: Boolean) {
        synchronized(lock) {
            regCode = code
            regText = text
            registered = ok
            attempted = true
            lock.notifyAll()
        }
        logLine("SIP-Anmeldung: $text")
    }

    /** REGISTER senden, bei 401/407 einmal mit Digest wiederholen. */
    private fun sendRegister(expires: Int, timeoutMs: Long): SipMessage? {
        // Allows one challenge per call; a second 401/407 is returned to the caller as the final
        // answer.
        var retried = false
        while (true) {
            val t = transport ?: return null
            val req = SipMessage.request("REGISTER", "sip:$domain")
            addVia(req, t)
            req.add("Max-Forwards", "70")
            req.add("From", "<sip:${account.user}@$domain>;tag=$regTag")
            req.add("To", "<sip:${account.user}@$domain>")
            req.add("Call-ID", regCallId)
            // CSeq rises on every attempt, including the authenticated retry, because the Call-ID
            // stays the same.
            req.add("CSeq", "${regCseq++} REGISTER")
            req.add("Contact", contact(t))
            req.add("Expires", expires.toString())
            req.add("User-Agent", USER_AGENT)
            // ++nonceCount gives nc 1 on the first use of a challenge and 2, 3, … on refreshes
            // that reuse the same nonce.
            challenge?.let { req.add(challengeHeader, SipDigest.authorization(it, authUser, account.password, "REGISTER", "sip:$domain", ++nonceCount)) }
            // null means no final response came before timeoutMs, or the agent stopped.
            val res = transact(req, timeoutMs) ?: return null
            if ((res.code == 401 || res.code == 407) && !retried) {
                val header = res.header(if (res.code == 401) "WWW-Authenticate" else "Proxy-Authenticate").orEmpty()
                // A challenge that cannot be parsed ends the attempt with the 401/407 itself.
                challenge = SipDigest.parseChallenge(header) ?: return res
                challengeHeader = if (res.code == 401) "Authorization" else "Proxy-Authorization"
                // A new challenge restarts the nonce count, so its first use sends nc 00000001.
                nonceCount = 0
                retried = true
                continue
            }
            return res
        }
    }

    // === Transaktionen ===

    /** Anfrage senden (über UDP mit Wiederholung) und auf die Schlussantwort warten. */
    private fun transact(
        req: SipMessage,
        timeoutMs: Long,
        onProvisional: (SipMessage) -> Unit = {},
    ): SipMessage? {
        val t = transport ?: return null
        val queue = LinkedBlockingQueue<SipMessage>()
        // Responses are matched by the branch of their top Via, which addVia makes random for this
        // request.
        waiters[req.branch] = queue
        try {
            val bytes = req.encode()
            t.send(bytes)
            val deadline = System.currentTimeMillis() + timeoutMs
            // UDP resends start at 500 ms and the interval doubles up to 4 s, so copies go out at
            // about 0.5, 1.5, 3.5, 7.5 and 11.5 s after the first send.
            var interval = 500L
            var nextResend = System.currentTimeMillis() + interval
            var provisional = false
            while (true) {
                val now = System.currentTimeMillis()
                if (now >= deadline || !running) return null
                // Over TLS, or for an INVITE after a provisional response, nothing is resent and
                // the wait runs to the deadline; otherwise it ends at the next resend time.
                val wait = if (t.reliable || provisional && req.method == "INVITE") deadline - now
                else minOf(deadline, nextResend) - now
                // At least 1 ms, so poll never receives 0 or a negative wait.
                val res = queue.poll(wait.coerceAtLeast(1), TimeUnit.MILLISECONDS)
                if (res == null) {
                    if (!t.reliable && !(provisional && req.method == "INVITE") && System.currentTimeMillis() >= nextResend) {
                        t.send(bytes)
                        interval = (interval * 2).coerceAtMost(4_000)
                        nextResend = System.currentTimeMillis() + interval
                    }
                    continue
                }
                // 1xx responses only mark progress and feed onProvisional; waiting continues for a
                // final response.
                if (res.code < 200) {
                    provisional = true
                    onProvisional(res)
                    continue
                }
                return res
            }
        } finally {
            // The finally block always removes the waiter, even on timeout or an exception, so
            // late responses fall through to the call handling in onResponse.
            waiters.remove(req.branch)
        }
    }

    private fun addVia(req: SipMessage, t: Transport) {
        // rport asks the server to report our source port, which registerLoop reads back from the
        // response.
        req.add("Via", "SIP/2.0/${t.name} ${t.localHost}:${t.localPort};branch=z9hG4bK${SipDigest.randomHex(8)};rport")
    }

    // The transport=tls parameter is added only for the reliable transport, which is the TLS one.
    private fun contact(t: Transport): String =
        "<sip:${account.user}@${t.localHost}:${t.localPort}${if (t.reliable) ";transport=tls" else ""}>"

    // receive returns null on a UDP timeout, which loops back to check running; an IOException,
    // such as a closed TLS stream, ends the loop for good.
    private fun receiveLoop(t: Transport) {
        while (running) {
            val msg = try {
                t.receive() ?: continue
            } catch (_: IOException) {
                if (running) logLine("SIP: Verbindung unterbrochen")
                break
            }
            try {
                // Handler errors are only logged, so one bad message does not stop receiving.
                if (msg.isRequest) onRequest(msg, t) else onResponse(msg, t)
            } catch (e: Exception) {
                logLine("SIP: Fehler bei ${msg.firstLine}: ${e.message}")
            }
        }
    }

    private fun onResponse(res: SipMessage, t: Transport) {
        // Responses for an open transaction go to its queue.
        val waiter = waiters[res.branch]
        if (waiter != null) {
            waiter.add(res)
            return
        }
        // Wiederholtes 200 OK auf ein INVITE: das ACK ging verloren.
        val call = calls[res.callId] ?: return
        // A 2xx to an INVITE with no waiter left is a repeat, so it gets another ACK with its CSeq
        // number.
        if (res.method == "INVITE" && res.code in 200..299) sendAck(call, res.cseq, t)
    }

    private fun onRequest(req: SipMessage, t: Transport) {
        val call = calls[req.callId]
        when (req.method) {
            "INVITE" -> if (call == null) incoming(req, t) else reInvite(call, req, t)
            "ACK" -> if (call != null && call.state != SipCall.State.ENDED && !call.outgoing) {
                // Only an ACK for an incoming call counts; adding the Call-ID to acked stops the
                // resend thread started in answer.
                if (call.state != SipCall.State.CONNECTED) call.event("SIP: verbunden")
                call.state = SipCall.State.CONNECTED
                acked.add(call.callId)
            }
            "BYE" -> {
                // An unknown Call-ID gets 481; otherwise 200 is sent and the call ends.
                t.send(SipMessage.response(req, if (call == null) 481 else 200, if (call == null) "Call Does Not Exist" else "OK").encode())
                call?.end(200)
            }
            "CANCEL" -> {
                t.send(SipMessage.response(req, if (call == null) 481 else 200, if (call == null) "Call Does Not Exist" else "OK").encode())
                // A CANCEL after CONNECTED leaves the call up; before that, the pending INVITE
                // also gets a 487 with our tag.
                if (call != null && call.state != SipCall.State.CONNECTED) {
                    call.invite?.let { t.send(SipMessage.response(it, 487, "Request Terminated", call.localTag).encode()) }
                    call.end(487)
                }
            }
            "OPTIONS" -> t.send(SipMessage.response(req, 200, "OK").add("Allow", ALLOW).encode())
            "NOTIFY" -> t.send(SipMessage.response(req, 200, "OK").encode())
            else -> t.send(SipMessage.response(req, 405, "Method Not Allowed").add("Allow", ALLOW).encode())
        }
    }

    // Call-IDs whose 200 OK was acknowledged. The set is concurrent because the receive thread
    // adds to it while answer threads read it.
    private val acked = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // === Eingehende Anrufe ===

    private fun incoming(req: SipMessage, t: Transport) {
        // INVITEs arriving while the agent is stopped are ignored without a response.
        if (!running) return
        // The INVITE's Call-ID becomes the key, so later requests in this dialog find the call.
        val call = SipCall(this, req.callId, false, InetAddress.getByName(t.localHost))
        call.invite = req
        call.remoteTag = req.fromTag
        call.remoteUri = SipMessage.uriOf(req.header("From").orEmpty())
        call.localUri = SipMessage.uriOf(req.header("To").orEmpty())
        // The remote target is the Contact URI, or the From URI when Contact is missing.
        call.remoteTarget = SipMessage.uriOf(req.header("Contact") ?: req.header("From").orEmpty())
        call.remoteNumber = SipMessage.userOf(req.header("From").orEmpty())
        // Stays empty when P-Asserted-Identity is missing.
        call.assertedNumber = req.header("P-Asserted-Identity")?.let { SipMessage.userOf(it) }.orEmpty()
        call.state = SipCall.State.RINGING
        calls[call.callId] = call
        // 180 Ringing with our tag goes out before the handler runs.
        t.send(SipMessage.response(req, 180, "Ringing", call.localTag).encode())
        call.event("SIP: eingehender Anruf von ${call.remoteNumber.ifEmpty { "unbekannt" }}")
        // The handler runs on the receive thread, so no other SIP message is processed until it
        // returns.
        onIncoming(call)
    }

    internal fun answer(call: SipCall) {
        val t = transport ?: return
        val req = call.invite ?: return
        // Only a call that is still ringing can be answered; a second answer, or one after CANCEL,
        // does nothing.
        if (call.state != SipCall.State.RINGING) return
        val offer = Sdp.parse(req.bodyText)
        // A T.38 stream is taken if one is offered and the mode is not OFF; otherwise the first
        // audio stream with g711 ≥ 0. Streams with port 0 are skipped in both cases.
        val chosen = offer.firstOrNull { it.isT38 && it.port > 0 && call.t38Mode != T38Mode.OFF }
            ?: offer.firstOrNull { it.type == "audio" && it.port > 0 && it.g711 >= 0 }
        if (chosen == null) {
            // With no usable stream, the call is rejected with 488.
            reject(call, 488)
            return
        }
        call.applyRemote(chosen)
        val res = SipMessage.response(req, 200, "OK", call.localTag)
        res.add("Contact", contact(t))
        res.add("Allow", ALLOW)
        res.add("Content-Type", "application/sdp")
        // describe runs after applyRemote, so the SDP reflects the chosen media.
        res.body = describe(call).toByteArray()
        val bytes = res.encode()
        t.send(bytes)
        // 200 OK wiederholen, bis das ACK kommt (höchstens 32 s).
        thread(isDaemon = true, name = "sip-answer") {
            // Over UDP the same 200 OK bytes are resent at about 0.5, 1.5, 3.5 and 7.5 s, until
            // the ACK arrives, the call ends or 32 s pass; over TLS the thread only waits.
            var interval = 500L
            val deadline = System.currentTimeMillis() + 32_000
            while (call.callId !in acked && !call.ended && System.currentTimeMillis() < deadline) {
                Thread.sleep(interval)
                if (call.callId in acked || call.ended) break
                if (!t.reliable) t.send(bytes)
                interval = (interval * 2).coerceAtMost(4_000)
            }
            // Without an ACK the call is hung up; with an ACK in REQUEST mode, the T.38 re-INVITE
            // starts from this thread.
            if (call.callId !in acked && !call.ended) {
                call.event("SIP: kein ACK")
                hangup(call)
            } else if (!call.ended && call.t38Mode == T38Mode.REQUEST && !call.t38Active) {
                requestT38(call)
            }
        }
    }

    internal fun reject(call: SipCall, code: Int) {
        val t = transport ?: return
        val req = call.invite ?: return
        // The reason phrase comes from reasonOf, so codes it does not list are sent as "Error".
        t.send(SipMessage.response(req, code, reasonOf(code), call.localTag).encode())
        call.end(code)
    }

    internal fun hangup(call: SipCall) {
        val t = transport ?: return
        when {
            call.ended -> return
            // A connected call gets its BYE sent in the background and ends at once with 200,
            // without waiting for the BYE's result.
            call.state == SipCall.State.CONNECTED -> {
                val bye = inDialog(call, "BYE", t)
                thread(isDaemon = true, name = "sip-bye") { transact(bye, 8_000) }
                call.end(200)
            }
            // An outgoing call that is not yet connected is cancelled. The CANCEL reuses the
            // INVITE's Via, so its branch matches, and keeps the INVITE's CSeq number with method
            // CANCEL.
            call.outgoing -> call.invite?.let { invite ->
                // CANCEL mit derselben Via wie das INVITE; das 487 beendet den Anruf.
                val cancel = SipMessage.request("CANCEL", invite.uri)
                cancel.add("Via", invite.headers("Via").first())
                listOf("Max-Forwards", "From", "To", "Call-ID").forEach { cancel.add(it, invite.header(it).orEmpty()) }
                cancel.add("CSeq", "${invite.cseq} CANCEL")
                t.send(cancel.encode())
                call.end(487)
            } ?: call.end(487)
            else -> reject(call, 603)
        }
    }

    // === Ausgehende Anrufe ===

    private fun runInvite(call: SipCall) {
        // Runs on the sip-invite thread. Each pass builds and sends one INVITE, and a single
        // authentication retry loops once more.
        val t = transport ?: return call.end(503)
        var auth: String? = null
        var authHeader = "Authorization"
        var attempts = 0
        while (true) {
            val req = SipMessage.request("INVITE", call.remoteUri)
            addVia(req, t)
            req.add("Max-Forwards", "70")
            // Double quotes are removed from the display name so it cannot break the quoted
            // string.
            req.add("From", (if (account.displayName.isNotBlank()) "\"${account.displayName.replace("\"", "")}\" " else "") + "<${call.localUri}>;tag=${call.localTag}")
            req.add("To", "<${call.remoteUri}>")
            req.add("Call-ID", call.callId)
            req.add("CSeq", "${call.localCseq} INVITE")
            req.add("Contact", contact(t))
            req.add("Allow", ALLOW)
            req.add("User-Agent", USER_AGENT)
            auth?.let { req.add(authHeader, it) }
            req.add("Content-Type", "application/sdp")
            req.body = describe(call).toByteArray()
            // Stored before sending, so hangup can build a CANCEL and sendAck an ACK from this
            // INVITE.
            call.invite = req
            call.event("SIP: INVITE ${call.remoteUri}")
            // Waits up to 600 s in total; a provisional 180 to 183 moves a call in CALLING to
            // RINGING.
            val res = transact(req, 600_000) { p ->
                if (p.code in 180..183 && call.state == SipCall.State.CALLING) {
                    call.state = SipCall.State.RINGING
                    call.event("SIP: ${p.code} ${p.reason}")
                }
            }
            // If hangup ended the call meanwhile, a final response is still acknowledged, and a
            // 2xx also gets an immediate BYE.
            if (call.ended) {
                if (res != null && res.code in 200..299) {
                    // Die Annahme kreuzte sich mit unserem CANCEL: bestätigen und gleich auflegen.
                    call.remoteTag = res.toTag
                    call.remoteTarget = SipMessage.uriOf(res.header("Contact") ?: call.remoteUri)
                    sendAck(call, req.cseq, t)
                    t.send(inDialog(call, "BYE", t).encode())
                } else if (res != null) sendAck(call, req.cseq, t, res)
                return
            }
            // No final response ends the call with 408.
            if (res == null) return call.end(408)
            call.event("SIP: ${res.code} ${res.reason}")
            // attempts++ == 0 allows exactly one authenticated retry; a second 401/407 falls
            // through to the failure branch below.
            if ((res.code == 401 || res.code == 407) && attempts++ == 0) {
                // The challenge response is acknowledged first, using the INVITE's Via.
                sendAck(call, req.cseq, t, res)
                val c = SipDigest.parseChallenge(res.header(if (res.code == 401) "WWW-Authenticate" else "Proxy-Authenticate").orEmpty())
                    ?: return call.end(res.code)
                authHeader = if (res.code == 401) "Authorization" else "Proxy-Authorization"
                // nc and cnonce use their defaults: nc 1 and a fresh random cnonce.
                auth = SipDigest.authorization(c, authUser, account.password, "INVITE", call.remoteUri)
                // The retried INVITE gets a new CSeq, while the Call-ID and the From tag stay the
                // same.
                call.localCseq++
                continue
            }
            // Every other final code of 300 or higher is acknowledged and ends the call with that
            // code.
            if (res.code >= 300) {
                sendAck(call, req.cseq, t, res)
                return call.end(res.code)
            }
            // A 2xx fixes the dialog: the remote tag comes from To, and the target for later
            // in-dialog requests comes from Contact.
            call.remoteTag = res.toTag
            call.remoteTarget = SipMessage.uriOf(res.header("Contact") ?: call.remoteUri)
            call.assertedNumber = res.header("P-Asserted-Identity")?.let { SipMessage.userOf(it) }.orEmpty()
            // Takes the first stream with port > 0 that is T.38 or has g711 ≥ 0.
            val answer = Sdp.parse(res.bodyText).firstOrNull { (it.isT38 || it.g711 >= 0) && it.port > 0 }
            sendAck(call, req.cseq, t)
            if (answer == null) {
                call.event("SIP: keine passenden Medien")
                // The state becomes CONNECTED first, so hangup sends a BYE and not a CANCEL.
                call.state = SipCall.State.CONNECTED
                return hangup(call)
            }
            call.applyRemote(answer)
            call.state = SipCall.State.CONNECTED
            if (call.t38Mode == T38Mode.REQUEST && !call.t38Active) requestT38(call)
            return
        }
    }

    /** ACK auf eine Schlussantwort: für 2xx ein neuer Auftrag im Dialog, sonst mit der Via des INVITE. */
    private fun sendAck(call: SipCall, cseq: Int, t: Transport, failure: SipMessage? = null) {
        val invite = call.invite ?: return
        val ack = if (failure == null) {
            // A 2xx ACK is a new in-dialog request with its own branch sent to the remote target,
            // but it carries the INVITE's CSeq number instead of a new one.
            inDialog(call, "ACK", t, cseq)
        } else {
            // A non-2xx ACK reuses the INVITE's Via and URI and takes To from the failure
            // response, which carries its tag.
            SipMessage.request("ACK", invite.uri).also { a ->
                a.add("Via", invite.headers("Via").first())
                a.add("Max-Forwards", "70")
                a.add("From", invite.header("From").orEmpty())
                a.add("To", failure.header("To").orEmpty())
                a.add("Call-ID", call.callId)
                a.add("CSeq", "$cseq ACK")
            }
        }
        t.send(ack.encode())
    }

    private fun inDialog(call: SipCall, method: String, t: Transport, cseq: Int? = null): SipMessage {
        // The Request-URI is the remote target, and To carries the remote tag once one is known.
        val req = SipMessage.request(method, call.remoteTarget)
        addVia(req, t)
        req.add("Max-Forwards", "70")
        req.add("From", "<${call.localUri}>;tag=${call.localTag}")
        req.add("To", "<${call.remoteUri}>" + if (call.remoteTag.isNotEmpty()) ";tag=${call.remoteTag}" else "")
        req.add("Call-ID", call.callId)
        // Without an explicit cseq, the call's local CSeq is incremented first; for example, a BYE
        // after INVITE 1 gets 2.
        req.add("CSeq", "${cseq ?: ++call.localCseq} $method")
        return req
    }

    // === T.38 ===

    /** Re-INVITE auf T.38; bei Ablehnung bleibt es bei G.711. */
    internal fun requestT38(call: SipCall) {
        val t = transport ?: return
        val req = inDialog(call, "INVITE", t)
        req.add("Contact", contact(t))
        req.add("Content-Type", "application/sdp")
        // The SDP version rises with each new offer.
        call.sdpVersion++
        req.body = Sdp.t38(call.localMediaHost, call.media.localPort, call.sdpVersion).toByteArray()
        call.event("SIP: Re-INVITE auf T.38")
        // Without an answer, the call stays on its current media.
        val res = transact(req, 32_000) ?: return call.event("SIP: keine Antwort auf T.38-Re-INVITE")
        call.event("SIP: T.38 ${res.code} ${res.reason}")
        if (res.code in 200..299) {
            sendAck(call, req.cseq, t)
            // Only the first stream with a non-zero port in the accepted answer changes the remote
            // media.
            Sdp.parse(res.bodyText).firstOrNull { it.port > 0 }?.let(call::applyRemote)
        } else {
            // A rejected re-INVITE is acknowledged like a failed INVITE: same Via as the request,
            // and To from the response.
            val ack = SipMessage.request("ACK", req.uri)
            ack.add("Via", req.headers("Via").first())
            listOf("Max-Forwards", "From", "Call-ID").forEach { ack.add(it, req.header(it).orEmpty()) }
            ack.add("To", res.header("To").orEmpty())
            ack.add("CSeq", "${req.cseq} ACK")
            t.send(ack.encode())
        }
    }

    /** Re-INVITE der Gegenseite: T.38 nach [SipCall.t38Mode] annehmen, Audio immer. */
    private fun reInvite(call: SipCall, req: SipMessage, t: Transport) {
        // For an incoming call, a repeat of the first INVITE has the same CSeq and gets no answer
        // here.
        if (!call.outgoing && req.cseq == call.invite?.cseq) return // Wiederholung des ersten INVITE
        // Media are chosen as in answer: T.38 when allowed, otherwise the first audio stream with
        // g711 ≥ 0, and no stream with port 0.
        val offer = Sdp.parse(req.bodyText)
        val chosen = offer.firstOrNull { it.isT38 && it.port > 0 && call.t38Mode != T38Mode.OFF }
            ?: offer.firstOrNull { it.type == "audio" && it.port > 0 && it.g711 >= 0 }
        if (chosen == null) {
            t.send(SipMessage.response(req, 488, "Not Acceptable Here", call.localTag).encode())
            call.event("SIP: Re-INVITE abgelehnt (488)")
            return
        }
        call.event("SIP: Re-INVITE auf ${if (chosen.isT38) "T.38" else "Audio"}")
        call.applyRemote(chosen)
        val res = SipMessage.response(req, 200, "OK", call.localTag)
        res.add("Contact", contact(t))
        res.add("Content-Type", "application/sdp")
        // The version is raised before describe, so the answer's SDP carries the new number.
        call.sdpVersion++
        res.body = describe(call).toByteArray()
        t.send(res.encode())
    }

    // Produces T.38 SDP once T.38 is active. Otherwise it produces audio SDP, offering both
    // PT_PCMA and PT_PCMU for an outgoing call and only the negotiated payloadType for an incoming
    // one.
    private fun describe(call: SipCall): String =
        if (call.t38Active) Sdp.t38(call.localMediaHost, call.media.localPort, call.sdpVersion)
        else Sdp.audio(call.localMediaHost, call.media.localPort, call.sdpVersion,
            if (call.outgoing) listOf(G711.PT_PCMA, G711.PT_PCMU) else listOf(call.payloadType), call.localKeys)

    // Codes not listed here get the reason "Error".
    private fun reasonOf(code: Int) = when (code) {
        480 -> "Temporarily Unavailable"
        486 -> "Busy Here"
        487 -> "Request Terminated"
        488 -> "Not Acceptable Here"
        603 -> "Decline"
        else -> "Error"
    }

    // === Transport ===

    private interface Transport {
        /**
         * Used in Via as the transport token, as in SIP/2.0/UDP.
         */
        val name: String
        /**
         * Tells transact and answer whether messages must be resent.
         */
        val reliable: Boolean
        val localHost: String
        val localPort: Int
        fun send(data: ByteArray)
        /** Nächste Nachricht; null bei einer Zeitüberschreitung oder unlesbaren Daten. */
        fun receive(): SipMessage?
        fun close()
    }

    private class UdpTransport(private val server: InetSocketAddress) : Transport {
        /**
         * Unconnected socket; each send names the server explicitly.
         */
        private val socket = DatagramSocket()
        override val name = "UDP"
        override val reliable = false
        /**
         * A separate probe socket is connected to learn which local address routes to the server;
         * connecting a UDP socket sends nothing, and use closes the probe afterwards.
         */
        override val localHost: String = DatagramSocket().use { probe ->
            probe.connect(server)
            probe.localAddress.hostAddress ?: "127.0.0.1"
        }
        override val localPort: Int = socket.localPort
        /**
         * Big enough for the largest UDP payload; it is reused for every receive, and parse copies
         * the body out.
         */
        private val buf = ByteArray(65_535)

        /**
         * A 1 s receive timeout lets receiveLoop recheck running regularly.
         */
        init { socket.soTimeout = 1_000 }

        override fun send(data: ByteArray) {
            socket.send(DatagramPacket(data, data.size, server))
        }

        override fun receive(): SipMessage? {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                return null
            }
            // Only the packet's length is parsed; data that is not SIP gives null.
            return SipMessage.parse(buf, packet.length)
        }

        override fun close() = socket.close()
    }

    private class StreamTransport(server: InetSocketAddress, verifyHost: String) : Transport {
        // Das Zertifikat muss auf den konfigurierten Server passen, nicht auf das SRV-Ziel.
        private val socket: SSLSocket = java.net.Socket().let { plain ->
            plain.connect(server, 10_000)
            ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, verifyHost, server.port, true) as SSLSocket).apply {
                // The certificate name is checked against verifyHost, the host passed to
                // createSocket.
                sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                // The handshake runs now, so its failures appear in start.
                startHandshake()
            }
        }
        private val input: InputStream = socket.inputStream
        private val output: OutputStream = socket.outputStream
        override val name = "TLS"
        override val reliable = true
        override val localHost: String = socket.localAddress.hostAddress ?: "127.0.0.1"
        override val localPort: Int = socket.localPort

        /**
         * Synchronized because several threads send: receive, registration, invite, answer and
         * bye.
         */
        override fun send(data: ByteArray) = synchronized(output) {
            output.write(data)
            output.flush()
        }

        override fun receive(): SipMessage? {
            // The end of the stream becomes an IOException, so receiveLoop stops.
            val data = SipStreamFramer.next(input) ?: throw IOException("closed")
            return SipMessage.parse(data)
        }

        override fun close() = socket.close()
    }

    private companion object {
        const val USER_AGENT = "FrittenFax"
        /**
         * Lists exactly the methods onRequest handles without a 405.
         */
        const val ALLOW = "INVITE, ACK, BYE, CANCEL, OPTIONS, NOTIFY"
    }
}
