package com.obbelia.frittenfax.capi

import com.obbelia.frittenfax.fax.FaxTiff
import java.io.File

/**
 * Ein Faxanruf über die Remote-CAPI der Box an [host], Controller [controller]: CONNECT mit den
 * B-Protokollen für Fax Gruppe 3 (T.30), dann CONNECT_B3, die Seiten als SFF in DATA_B3-Blöcken,
 * DISCONNECT_B3 und DISCONNECT. Läuft blockierend; [cancel] darf von einem anderen Thread kommen.
 */
class FaxCall(private val host: String, private val controller: Int) {

    enum class State { CONNECTING, DIALING, CONNECTED, SENDING, DONE, FAILED, CANCELLED }

    interface Listener {
        fun onState(state: State, pagesSent: Int)
        fun onLog(line: String)
    }

    class Result(
        val success: Boolean,
        val state: State,
        val pages: Int,
        val remoteIdent: String,
        val bitRate: Int,
        val seconds: Int,
        /** Grund der Box: Reason_B3 (0x33xx) oder Reason des Abbaus (0x34xx), sonst CAPI-Info. */
        val capiReason: Int,
        /** T.30-Ergebniscode; die CAPI meldet keinen, also 0. */
        val t30Result: Int,
    )

    @Volatile private var cancelled = false

    fun cancel() { cancelled = true }

    fun send(
        tiff: File, number: String, callingStation: String, header: String, ecm: Boolean, modems: Int,
        callingNumber: String, listener: Listener,
    ): Result {
        val sff = FaxTiff.toSff(tiff)
        val total = sff.pageEnds.size
        val client = CapiClient(host)
        var state = State.CONNECTING
        fun enter(s: State, pages: Int = 0) { state = s; listener.onState(s, pages) }
        fun put(command: Int, sub: Int, params: ByteArray, data: ByteArray = ByteArray(0)) {
            val no = client.put(command, sub, params, data)
            listener.onLog("> %02X/%02X #%d %d+%d Bytes".format(command, sub, no, params.size, data.size))
        }
        fun respond(m: CapiMessage, id: Long) =
            client.put(m.command, CapiCmd.RESP, CapiClient.params { u32(id) }, no = m.msgNo)

        var plci = 0L
        var ncci = 0L
        var reason = 0
        var reasonB3 = 0
        var remoteIdent = ""
        var bitRate = 0
        var reportedPages = -1
        var connectedAt = 0L
        var sent = 0
        var confirmed = 0
        var pagesSent = 0
        val blocks = HashMap<Int, Int>()
        var handle = 0
        var disconnecting = false
        var b3Closing = false
        var deadline = System.currentTimeMillis() + DIAL_TIMEOUT_MS

        fun disconnect() {
            if (disconnecting) return
            disconnecting = true
            deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS
            put(CapiCmd.DISCONNECT, CapiCmd.REQ, CapiClient.params { u32(plci); struct() })
        }

        enter(State.CONNECTING)
        try {
            client.open()
            listener.onLog("CAPI $host, Anwendung ${client.applId}, Controller $controller")
            put(CapiCmd.CONNECT, CapiCmd.REQ, CapiClient.params {
                u32(controller.toLong())
                u16(CIP_FAX_G3)
                struct { u8(0x80); ia5(number) }
                struct { if (callingNumber.isNotEmpty()) { u8(0x00); u8(0x80); ia5(callingNumber) } }
                struct(); struct()
                struct {
                    u16(B1_T30_MODEM); u16(B2_T30); u16(B3_T30_EXTENDED)
                    struct { u16(maxRate(modems)); u16(0); u16(0); u16(0) }
                    struct()
                    struct { u16(OPT_HIGH_RES or (if (ecm) 0 else OPT_NO_ECM)); u16(FORMAT_SFF); struct { ia5(callingStation) }; struct { ia5(header) } }
                }
                struct(); struct(); struct(); struct()
            })
            loop@ while (true) {
                if (cancelled && !disconnecting) {
                    if (plci == 0L) break@loop
                    disconnect()
                }
                // Blöcke nachschieben, solange das Fenster Platz hat; danach die B3-Verbindung schließen.
                if (state == State.SENDING && !disconnecting) {
                    while (blocks.size < CapiClient.MAX_B_BLOCKS && sent < sff.bytes.size) {
                        val size = minOf(CapiClient.MAX_B_SIZE, sff.bytes.size - sent)
                        val h = handle++ and 0xFFFF
                        blocks[h] = size
                        put(CapiCmd.DATA_B3, CapiCmd.REQ, CapiClient.params { u32(ncci); u32(0); u16(size); u16(h); u16(0) },
                            sff.bytes.copyOfRange(sent, sent + size))
                        sent += size
                    }
                    if (sent == sff.bytes.size && blocks.isEmpty() && !b3Closing) {
                        b3Closing = true
                        put(CapiCmd.DISCONNECT_B3, CapiCmd.REQ, CapiClient.params { u32(ncci); struct() })
                    }
                }
                val m = client.next(POLL_MS)
                if (m == null) {
                    if (System.currentTimeMillis() < deadline) continue
                    listener.onLog("Keine Antwort der Box")
                    if (reason == 0) reason = 0x1104
                    if (plci == 0L || disconnecting) break@loop
                    disconnect()
                    continue
                }
                listener.onLog("< $m")
                if (!disconnecting) deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS
                when {
                    m.isA(CapiCmd.CONNECT, CapiCmd.CONF) -> {
                        plci = m.u32(8)
                        val info = m.u16(12)
                        if (info != 0) { reason = info; break@loop }
                        deadline = System.currentTimeMillis() + DIAL_TIMEOUT_MS
                        enter(State.DIALING)
                    }
                    m.isA(CapiCmd.CONNECT_ACTIVE, CapiCmd.IND) -> {
                        respond(m, plci)
                        connectedAt = System.currentTimeMillis()
                        put(CapiCmd.CONNECT_B3, CapiCmd.REQ, CapiClient.params { u32(plci); struct() })
                    }
                    m.isA(CapiCmd.CONNECT_B3, CapiCmd.CONF) -> {
                        ncci = m.u32(8)
                        val info = m.u16(12)
                        if (info != 0) { reason = info; disconnect() }
                    }
                    m.isA(CapiCmd.CONNECT_B3_ACTIVE, CapiCmd.IND) -> {
                        ncci = m.u32(8)
                        // NCPI: Rate, Optionen, Format, Seiten, Kennung der Gegenstelle.
                        if (m.u8(12) >= 9) {
                            bitRate = m.u16(13)
                            remoteIdent = ia5(m, 21).trim()
                        }
                        respond(m, ncci)
                        enter(State.CONNECTED)
                        enter(State.SENDING, 0)
                    }
                    m.isA(CapiCmd.DATA_B3, CapiCmd.CONF) -> {
                        confirmed += blocks.remove(m.u16(12)) ?: 0
                        val info = m.u16(14)
                        if (info != 0) { reason = info; disconnect() }
                        while (pagesSent < total && confirmed >= sff.pageEnds[pagesSent]) enter(State.SENDING, ++pagesSent)
                    }
                    m.isA(CapiCmd.DISCONNECT_B3, CapiCmd.IND) -> {
                        reasonB3 = m.u16(12)
                        if (m.u8(14) >= 8) reportedPages = m.u16(21)
                        respond(m, ncci)
                        disconnect()
                    }
                    m.isA(CapiCmd.DISCONNECT, CapiCmd.IND) -> {
                        if (reason == 0 || reason == 0x1104) reason = m.u16(12)
                        respond(m, plci)
                        break@loop
                    }
                    // Andere Anzeigen (INFO, FACILITY) nur quittieren.
                    m.subCommand == CapiCmd.IND -> respond(m, m.u32(8))
                }
            }
        } catch (e: CapiException) {
            listener.onLog("CAPI: ${e.message} (Info 0x%04X)".format(e.info))
            if (reason == 0) reason = e.info
        } finally {
            client.close()
        }
        val pages = if (reportedPages >= 0) reportedPages else pagesSent
        val success = !cancelled && b3Closing && reasonB3 == 0 && pagesSent == total && pages == total
        val end = when {
            cancelled -> State.CANCELLED
            success -> State.DONE
            else -> State.FAILED
        }
        listener.onState(end, pagesSent)
        return Result(
            success = success,
            state = end,
            pages = pages,
            remoteIdent = remoteIdent,
            bitRate = bitRate,
            seconds = if (connectedAt > 0) ((System.currentTimeMillis() - connectedAt) / 1000).toInt() else 0,
            capiReason = if (reasonB3 != 0) reasonB3 else reason,
            t30Result = 0,
        )
    }

    private companion object {
        /** CIP-Wert „Telefax Gruppe 2/3". */
        const val CIP_FAX_G3 = 17
        const val B1_T30_MODEM = 4
        const val B2_T30 = 4
        const val B3_T30_EXTENDED = 5
        const val OPT_HIGH_RES = 0x0001
        /** Option „kein ECM" der B3-Konfiguration. */
        const val OPT_NO_ECM = 0x8000
        const val FORMAT_SFF = 0
        const val POLL_MS = 250
        const val DIAL_TIMEOUT_MS = 120_000L
        const val ANSWER_TIMEOUT_MS = 60_000L

        /** Höchste Bitrate der erlaubten Modems (1 = V.27ter, 2 = V.29, 4 = V.17). */
        fun maxRate(modems: Int) = when {
            modems and 4 != 0 -> 14400
            modems and 2 != 0 -> 9600
            else -> 4800
        }

        fun CapiClient.Params.ia5(text: String) = bytes.write(text.toByteArray(Charsets.ISO_8859_1))

        /** Text einer CAPI-Struktur ab [at]. */
        fun ia5(m: CapiMessage, at: Int): String =
            if (at >= m.raw.size) "" else String(m.raw, at + 1, minOf(m.u8(at), m.raw.size - at - 1), Charsets.ISO_8859_1)
    }
}
