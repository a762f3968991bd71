package com.obbelia.frittenfax.capi

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Remote-CAPI der Box über TCP (Port 5031): jede Nachricht als Rahmen aus zwei Bytes Länge
 * (big-endian, einschließlich dieser zwei Bytes), der CAPI-2.0-Nachricht und bei DATA_B3 den
 * Nutzdaten dahinter. Die Anmeldung der Anwendung (REGISTER) ist eine eigene Nachricht des
 * Fernzugangs.
 *
 * Fehler kommen als [CapiException] mit CAPI-Info: 0x100B keine Verbindung,
 * 0x1104 keine Antwort in der Wartezeit.
 */
class CapiClient(private val host: String) {
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    private var msgNo = 0

    /** Von der Box bei der Anmeldung vergebene Anwendungsnummer. */
    var applId: Int = 0
        private set

    /** Verbindet und meldet die Anwendung an. */
    fun open() {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, PORT), CONNECT_TIMEOUT_MS)
        } catch (e: IOException) {
            s.close()
            throw CapiException("No connection to $host:$PORT", 0x100B, e)
        }
        socket = s
        input = DataInputStream(s.getInputStream().buffered())
        output = s.getOutputStream()
        put(REGISTER, CapiCmd.REQ, params {
            u16(MAX_CONNECTIONS); u16(MAX_B_BLOCKS); u16(MAX_B_SIZE)
        })
        val conf = expect(REGISTER, CapiCmd.CONF, ANSWER_TIMEOUT_MS)
        val info = conf.u16(8)
        if (info != 0) throw CapiException("REGISTER refused", info)
        applId = conf.applId
    }

    /**
     * LISTEN ohne Masken: meldet keine Rufe an, prüft nur, ob der Controller antwortet.
     * Liefert die Info der Bestätigung (0 = in Ordnung).
     */
    fun listenNothing(controller: Int): Int {
        put(CapiCmd.LISTEN, CapiCmd.REQ, params {
            u32(controller.toLong()); u32(0); u32(0); u32(0); struct(); struct()
        })
        return expect(CapiCmd.LISTEN, CapiCmd.CONF, ANSWER_TIMEOUT_MS).u16(12)
    }

    /** Schickt eine Nachricht (eine Antwort mit der Nummer der Anzeige [no]); liefert ihre Nummer. */
    internal fun put(command: Int, sub: Int, params: ByteArray, data: ByteArray = ByteArray(0), no: Int = msgNo++ and 0xFFFF): Int {
        val out = output ?: throw CapiException("CAPI not open", 0x100B)
        val length = 8 + params.size
        val frame = ByteArrayOutputStream(2 + length + data.size)
        val total = 2 + length + data.size
        frame.write(total shr 8); frame.write(total)
        frame.write(length); frame.write(length shr 8)
        frame.write(applId); frame.write(applId shr 8)
        frame.write(command); frame.write(sub)
        frame.write(no); frame.write(no shr 8)
        frame.write(params); frame.write(data)
        try {
            synchronized(out) { out.write(frame.toByteArray()); out.flush() }
        } catch (e: IOException) {
            throw CapiException("CAPI connection lost", 0x100B, e)
        }
        return no
    }

    /**
     * Nächste Nachricht der Box, oder null, wenn in [timeoutMs] keine kam. Bei DATA_B3 hängen
     * die Nutzdaten hinter der Nachricht in [CapiMessage.raw].
     */
    internal fun next(timeoutMs: Int): CapiMessage? {
        val inp = input ?: throw CapiException("CAPI not open", 0x100B)
        try {
            socket?.soTimeout = timeoutMs
            val total = inp.readUnsignedShort()
            socket?.soTimeout = ANSWER_TIMEOUT_MS
            val raw = ByteArray(total - 2)
            inp.readFully(raw)
            return CapiMessage(raw)
        } catch (_: SocketTimeoutException) {
            return null
        } catch (e: IOException) {
            throw CapiException("CAPI connection lost", 0x100B, e)
        }
    }

    /** Wartet auf die Nachricht [command]/[sub]; andere werden übergangen. */
    internal fun expect(command: Int, sub: Int, timeoutMs: Int): CapiMessage {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = (end - System.currentTimeMillis()).toInt()
            if (left <= 0) throw CapiException("No answer to ${"%02X".format(command)}", 0x1104)
            val m = next(left) ?: continue
            if (m.isA(command, sub)) return m
        }
    }

    fun close() {
        runCatching { socket?.close() }
        socket = null; input = null; output = null
    }

    /** Parameter einer CAPI-Nachricht, little-endian; Strukturen mit Längenbyte davor. */
    internal class Params {
        val bytes = ByteArrayOutputStream()
        fun u8(v: Int) { bytes.write(v) }
        fun u16(v: Int) { bytes.write(v); bytes.write(v shr 8) }
        fun u32(v: Long) { u16((v and 0xFFFF).toInt()); u16((v shr 16).toInt()) }
        fun struct(content: ByteArray = ByteArray(0)) {
            if (content.size < 255) u8(content.size) else { u8(0xFF); u16(content.size) }
            bytes.write(content)
        }
        fun struct(build: Params.() -> Unit) = struct(params(build))
    }

    companion object {
        const val PORT = 5031
        /** Anmeldung beim Fernzugang (keine CAPI-2.0-Nachricht). */
        internal const val REGISTER = 0xF2
        internal const val MAX_CONNECTIONS = 2
        internal const val MAX_B_BLOCKS = 7
        internal const val MAX_B_SIZE = 2048
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val ANSWER_TIMEOUT_MS = 5_000

        internal fun params(build: Params.() -> Unit): ByteArray = Params().apply(build).bytes.toByteArray()
    }
}
