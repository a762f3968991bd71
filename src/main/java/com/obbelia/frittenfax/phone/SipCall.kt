package com.obbelia.frittenfax.phone

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ThreadLocalRandom

/**
 * Ein SIP-Anruf eines [SipUserAgent], ein- oder ausgehend, mit seinem Medienweg: G.711 über RTP
 * oder, nach einem T.38-Re-INVITE, T.38 über UDPTL. Beide laufen über denselben lokalen UDP-Port.
 */
class SipCall internal constructor(
    private val agent: SipUserAgent,
    internal val callId: String,
    internal val outgoing: Boolean,
    localHost: InetAddress,
) {
    enum class State { CALLING, RINGING, CONNECTED, ENDED }

    @Volatile var state: State = State.CALLING
        internal set

    /** SIP-Code des Anrufendes (z. B. 486 besetzt); 200 bei normalem Auflegen. */
    @Volatile var code: Int = 0
        internal set

    val ended: Boolean get() = state == State.ENDED

    /** Protokollzeilen des Anrufs, für das Anruf-Log. */
    val events: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()

    /** Rufnummer der Gegenstelle aus From/To. */
    @Volatile var remoteNumber: String = ""
        internal set

    /** Rufnummer aus P-Asserted-Identity; leer, wenn keine mitkam. */
    @Volatile var assertedNumber: String = ""
        internal set

    /** Wie mit T.38 umgegangen wird; vor [answer] bzw. beim Wählen gesetzt. */
    @Volatile var t38Mode: T38Mode = T38Mode.ACCEPT
        private set

    /** true, sobald der Medienweg T.38 (UDPTL) ist. */
    @Volatile var t38Active: Boolean = false
        internal set

    /** G.711-Payload-Typ des Audiowegs (8 = A-law, 0 = µ-law). */
    @Volatile var payloadType: Int = G711.PT_PCMA
        internal set

    /** Eigene SRTP-Schlüssel, wenn der Anruf SRTP anbietet; null = RTP. */
    internal var localKeys: SrtpKeys? = null
    @Volatile private var srtpOut: Srtp? = null
    @Volatile private var srtpIn: Srtp? = null

    /** true, wenn die Sprache als SRTP läuft (die Gegenseite hat Schlüssel genannt). */
    val encrypted: Boolean get() = srtpIn != null

    internal val media = DatagramSocket(InetSocketAddress(localHost, 0))
    internal val localMediaHost: String = localHost.hostAddress ?: "127.0.0.1"
    @Volatile internal var remoteMedia: InetSocketAddress? = null

    // Dialogzustand, vom User-Agent gepflegt.
    internal var localTag = SipDigest.randomHex(6)
    internal var remoteTag = ""
    internal var localUri = ""
    internal var remoteUri = ""
    internal var remoteTarget = ""
    internal var localCseq = 1
    internal var invite: SipMessage? = null
    internal var sdpVersion = System.currentTimeMillis() / 1000

    fun setT38Mode(mode: T38Mode) {
        t38Mode = mode
    }

    /** Eingehenden Anruf annehmen; verbunden ist er mit dem ACK des Anrufers. */
    fun answer() = agent.answer(this)

    /** Eingehenden Anruf mit [code] abweisen. */
    fun reject(code: Int) = agent.reject(this, code)

    /** Auflegen: CANCEL vor der Annahme, BYE danach. */
    fun hangup() = agent.hangup(this)

    internal fun event(text: String) {
        events.add(text)
        agent.logLine(text)
    }

    internal fun end(sipCode: Int) {
        if (state == State.ENDED) return
        code = sipCode
        state = State.ENDED
        event("SIP: Anruf beendet ($sipCode)")
        runCatching { media.close() }
    }

    /** Medienziel und -art aus einer SDP-Beschreibung der Gegenseite übernehmen. */
    internal fun applyRemote(m: Sdp.Media) {
        remoteMedia = runCatching { InetSocketAddress(InetAddress.getByName(m.host), m.port) }.getOrNull()
        t38Active = m.isT38
        if (!m.isT38 && m.g711 >= 0) payloadType = m.g711
        val keys = localKeys
        val remoteKeys = m.crypto
        if (keys != null && remoteKeys != null && srtpIn == null) {
            srtpOut = Srtp(keys)
            srtpIn = Srtp(remoteKeys)
        }
        event("SIP: Medien ${if (m.isT38) "T.38" else if (payloadType == G711.PT_PCMA) "G.711 A-law" else "G.711 µ-law"} zu ${m.host}:${m.port}")
    }

    // === RTP (G.711) ===
    private val ssrc = ThreadLocalRandom.current().nextInt()
    private var rtpSeq = ThreadLocalRandom.current().nextInt(0x10000)
    private var rtpTime = ThreadLocalRandom.current().nextInt()

    /** 20 ms oder beliebig viele Abtastwerte als ein RTP-Paket senden. */
    fun sendAudio(samples: ShortArray, n: Int = samples.size) {
        val target = remoteMedia ?: return
        // Mit SRTP angeboten, aber nicht vereinbart: nichts unverschlüsselt senden.
        if (localKeys != null && srtpOut == null) return
        val payload = G711.encode(samples, n, payloadType)
        val packet = ByteArray(12 + payload.size)
        packet[0] = 0x80.toByte()
        packet[1] = payloadType.toByte()
        put16(packet, 2, rtpSeq)
        put32(packet, 4, rtpTime)
        put32(packet, 8, ssrc)
        payload.copyInto(packet, 12)
        rtpSeq = (rtpSeq + 1) and 0xffff
        rtpTime += n
        send(srtpOut?.protect(packet) ?: packet, target)
    }

    /** Das nächste G.711-Paket als lineare Abtastwerte; null nach [timeoutMs] ohne Paket. */
    fun receiveAudio(timeoutMs: Int): ShortArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = (deadline - System.currentTimeMillis()).toInt()
            if (left <= 0) return null
            val (raw, rawLen) = receive(left) ?: return null
            val srtp = srtpIn
            val buf = if (srtp == null) raw else srtp.unprotect(raw, rawLen) ?: continue
            val len = if (srtp == null) rawLen else buf.size
            if (len < 12 || (buf[0].toInt() and 0xc0) != 0x80) continue
            val pt = buf[1].toInt() and 0x7f
            if (pt != G711.PT_PCMA && pt != G711.PT_PCMU) continue
            var offset = 12 + 4 * (buf[0].toInt() and 0x0f)
            if (buf[0].toInt() and 0x10 != 0 && offset + 4 <= len) {
                offset += 4 + 4 * (((buf[offset + 2].toInt() and 0xff) shl 8) or (buf[offset + 3].toInt() and 0xff))
            }
            var end = len
            if (buf[0].toInt() and 0x20 != 0) end -= buf[len - 1].toInt() and 0xff
            if (end <= offset) continue
            return G711.decode(buf, offset, end - offset, pt)
        }
    }

    // === UDPTL (T.38, Redundanz nach T.38 Anhang) ===
    private var udptlSeq = 0
    private val sentIfps = ArrayDeque<ByteArray>()
    private var expectedSeq = -1

    /** Ein IFP-Paket senden, mit den beiden vorigen als Redundanz. */
    fun sendT38(ifp: ByteArray) {
        val target = remoteMedia ?: return
        val out = java.io.ByteArrayOutputStream()
        out.write(udptlSeq shr 8)
        out.write(udptlSeq and 0xff)
        writeOpen(out, ifp)
        out.write(0) // Fehlerkorrektur: secondary-ifp-packets
        out.write(sentIfps.size)
        sentIfps.forEach { writeOpen(out, it) }
        sentIfps.addFirst(ifp)
        while (sentIfps.size > REDUNDANCY) sentIfps.removeLast()
        udptlSeq = (udptlSeq + 1) and 0xffff
        send(out.toByteArray(), target)
    }

    /**
     * Empfangene IFP-Pakete in Reihenfolge, als (Folgenummer, IFP); fehlende werden aus der
     * Redundanz ergänzt. Leer nach [timeoutMs] ohne Paket.
     */
    fun receiveT38(timeoutMs: Int): List<Pair<Int, ByteArray>> {
        val (buf, len) = receive(timeoutMs) ?: return emptyList()
        return runCatching { decodeUdptl(buf, len) }.getOrDefault(emptyList())
    }

    internal fun decodeUdptl(buf: ByteArray, len: Int): List<Pair<Int, ByteArray>> {
        if (len < 4) return emptyList()
        val seq = ((buf[0].toInt() and 0xff) shl 8) or (buf[1].toInt() and 0xff)
        var pos = 2
        val (primary, afterPrimary) = readOpen(buf, pos, len)
        pos = afterPrimary
        val secondaries = mutableListOf<ByteArray>()
        if (pos < len && buf[pos].toInt() and 0x80 == 0) {
            pos++
            val count = buf[pos++].toInt() and 0xff
            repeat(count) {
                val (ifp, next) = readOpen(buf, pos, len)
                secondaries += ifp
                pos = next
            }
        }
        if (expectedSeq < 0) expectedSeq = seq
        val ahead = (seq - expectedSeq) and 0xffff
        if (ahead >= 0x8000) return emptyList() // alt oder doppelt
        val result = mutableListOf<Pair<Int, ByteArray>>()
        // Verlorene Pakete aus der Redundanz: Eintrag i ist Paket seq - 1 - i.
        for (missing in ahead downTo 1) {
            secondaries.getOrNull(missing - 1)?.let { result += ((seq - missing) and 0xffff) to it }
        }
        result += seq to primary
        expectedSeq = (seq + 1) and 0xffff
        return result
    }

    private fun writeOpen(out: java.io.ByteArrayOutputStream, data: ByteArray) {
        if (data.size < 0x80) out.write(data.size) else {
            out.write(0x80 or (data.size shr 8))
            out.write(data.size and 0xff)
        }
        out.write(data)
    }

    private fun readOpen(buf: ByteArray, start: Int, len: Int): Pair<ByteArray, Int> {
        var pos = start
        var n = buf[pos++].toInt() and 0xff
        if (n and 0x80 != 0) n = ((n and 0x3f) shl 8) or (buf[pos++].toInt() and 0xff)
        require(pos + n <= len) { "UDPTL packet too short" }
        return buf.copyOfRange(pos, pos + n) to pos + n
    }

    private fun send(data: ByteArray, target: InetSocketAddress) {
        runCatching { media.send(DatagramPacket(data, data.size, target)) }
    }

    private val rxBuf = ByteArray(2048)

    private fun receive(timeoutMs: Int): Pair<ByteArray, Int>? {
        if (media.isClosed) {
            Thread.sleep(timeoutMs.toLong().coerceAtMost(20))
            return null
        }
        return try {
            media.soTimeout = timeoutMs.coerceAtLeast(1)
            val packet = DatagramPacket(rxBuf, rxBuf.size)
            media.receive(packet)
            rxBuf to packet.length
        } catch (_: SocketTimeoutException) {
            null
        } catch (_: java.io.IOException) {
            null
        }
    }

    private fun put16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v shr 8).toByte(); b[i + 1] = v.toByte()
    }

    private fun put32(b: ByteArray, i: Int, v: Int) {
        put16(b, i, v ushr 16); put16(b, i + 2, v)
    }

    private companion object {
        const val REDUNDANCY = 2
    }
}
