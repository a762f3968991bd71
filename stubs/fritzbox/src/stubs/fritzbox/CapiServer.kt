// Stand-in for the FRITZ!Box's remote CAPI (a device, not part of the app): a TCP server on this
// machine that answers the app's CAPI 2.0 messages in the framing the app's CapiClient speaks
// (two bytes length, big-endian, then the message; DATA_B3 data behind it). It registers
// applications, answers LISTEN, takes outgoing fax calls (CONNECT, CONNECT_B3, DATA_B3,
// DISCONNECT_B3, DISCONNECT) and stores each received document in <dir>/capi/ as the SFF file
// and one PNG per page (lines decoded with the T.4 code tables of the app's FaxTiff).
// Its behaviour comes from <dir>/capi.properties:
//   capi=on|off|silent   off: nothing listens (CAPI over TCP switched off); silent: accepts, never answers
//   busy=<number>,...      these numbers are busy (DISCONNECT reason 0x3491)
//   noanswer=<number>,...  these numbers ring without answer (DISCONNECT reason 0x3493)
package stubs.fritzbox

import com.obbelia.frittenfax.fax.FaxTiff
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/**
 * Answers CAPI messages on a TCP port. Each accepted socket gets its own Connection thread, which
 * reads length-prefixed frames and passes them to handle(), and handle() replies through send(),
 * which numbers its own messages from a counter kept per connection. DATA_B3 payloads collect in
 * one buffer until DISCONNECT_B3; then store() writes the SFF file and decodeSff() turns its pages
 * into PNG images. capi.properties is read once, at construction, so a changed file needs a new
 * instance. Unlike a real CAPI controller, it runs no T.30 negotiation: a fax call that is neither
 * busy nor noanswer is accepted at once.
 */
class CapiServer(
    private val dir: File,
    address: InetAddress = InetAddress.getLoopbackAddress(),
    port: Int = 5031,
) : AutoCloseable {
    private val settings = Properties().apply {
        File(dir, "capi.properties").takeIf { it.isFile }?.reader()?.use { load(it) }
    }
    private val mode = settings.getProperty("capi", "on")
    private val server: ServerSocket? = if (mode == "off") null else
        ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(address, port)) }
    val port: Int get() = server?.localPort ?: -1
    /** Ablage der empfangenen Dokumente. */
    val received = File(dir, "capi")
    private val applIds = AtomicInteger(0)
    private val documents = AtomicInteger(0)
    private val connections = java.util.concurrent.ConcurrentHashMap.newKeySet<Socket>()

    private val acceptor = server?.let { s -> thread(isDaemon = true, name = "capi-stand-in") { accept(s) } }

    private fun numbers(key: String) = settings.getProperty(key, "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun accept(s: ServerSocket) {
        while (!s.isClosed) {
            val socket = try { s.accept() } catch (_: IOException) { return }
            connections += socket
            thread(isDaemon = true, name = "capi-connection") { socket.use { Connection(it).run() }; connections -= socket }
        }
    }

    override fun close() {
        server?.close()
        // Erst wenn der wartende accept() zurück ist, ist der Port wieder frei.
        acceptor?.join(2000)
        connections.forEach { runCatching { it.close() } }
    }

    /** Eine angemeldete Anwendung mit höchstens einem Anruf. */
    private inner class Connection(private val socket: Socket) {
        private val out: OutputStream = socket.getOutputStream()
        private var applId = 0
        private var msgNo = 0
        private var plci = 0L
        private var ncci = 0L
        private var number = ""
        private val document = ByteArrayOutputStream()

        fun run() {
            val input = DataInputStream(socket.getInputStream().buffered())
            try {
                while (true) {
                    val frame = ByteArray(input.readUnsignedShort() - 2)
                    input.readFully(frame)
                    if (mode == "silent") continue
                    handle(Msg(frame))
                }
            } catch (_: IOException) {
            }
        }

        private fun handle(m: Msg) {
            when (m.command to m.sub) {
                0xF2 to REQ -> { applId = applIds.incrementAndGet(); send(0xF2, CONF, m.no) { u16(0) } }
                LISTEN to REQ -> {
                    val controller = m.u32(8)
                    send(LISTEN, CONF, m.no) { u32(controller); u16(if (controller in 1..5) 0 else 0x2002) }
                }
                CONNECT to REQ -> connect(m)
                CONNECT_B3 to REQ -> {
                    ncci = plci or 0x10000
                    send(CONNECT_B3, CONF, m.no) { u32(ncci); u16(0) }
                    // NCPI: 14400 bit/s, keine Optionen, SFF, 0 Seiten, Kennung = angerufene Nummer.
                    send(CONNECT_B3_ACTIVE, IND) { u32(ncci); struct { u16(14400); u16(0); u16(0); u16(0); struct(number.toByteArray()) } }
                }
                DATA_B3 to REQ -> {
                    val length = m.u16(16)
                    document.write(m.raw, m.length, length)
                    // Every DATA_B3_REQ is confirmed at once with info 0, however many blocks are
                    // still open; a real CAPI controller confirms a block only once it has handled
                    // it and limits how many unconfirmed blocks an application may have.
                    send(DATA_B3, CONF, m.no) { u32(ncci); u16(m.u16(18)); u16(0) }
                }
                DISCONNECT_B3 to REQ -> {
                    send(DISCONNECT_B3, CONF, m.no) { u32(ncci); u16(0) }
                    val pages = store()
                    send(DISCONNECT_B3, IND) { u32(ncci); u16(if (pages > 0) 0 else 0x3311); struct { u16(14400); u16(0); u16(0); u16(pages); struct(number.toByteArray()) } }
                    ncci = 0
                }
                DISCONNECT to REQ -> {
                    send(DISCONNECT, CONF, m.no) { u32(plci); u16(0) }
                    // Abbruch bei stehender B3-Verbindung: lokal abgebrochen.
                    if (ncci != 0L) { send(DISCONNECT_B3, IND) { u32(ncci); u16(0x3308); struct() }; ncci = 0 }
                    send(DISCONNECT, IND) { u32(plci); u16(0x3490) }
                }
            }
        }

        private fun connect(m: Msg) {
            // Every call on a connection gets the same PLCI: the controller bits plus a fixed
            // index 1, so controller 1 gives 0x101 and its NCCI 0x10101. A real controller hands
            // out a new PLCI for each call.
            plci = (m.u32(8) and 0x7F) or 0x100
            // Angerufene Nummer: Struktur nach CIP (Offset 14), erstes Byte Typ/Plan.
            val length = m.u8(14)
            number = String(m.raw, 16, length - 1, Charsets.ISO_8859_1)
            send(CONNECT, CONF, m.no) { u32(plci); u16(0) }
            when (number) {
                in numbers("busy") -> send(DISCONNECT, IND) { u32(plci); u16(0x3491) }
                in numbers("noanswer") -> { Thread.sleep(1000); send(DISCONNECT, IND) { u32(plci); u16(0x3493) } }
                else -> send(CONNECT_ACTIVE, IND) { u32(plci); struct(); struct(); struct() }
            }
        }

        /** Empfangenes SFF ablegen und seine Seiten als PNG schreiben; liefert die Seitenzahl. */
        private fun store(): Int {
            val sff = document.toByteArray()
            document.reset()
            received.mkdirs()
            val name = "%03d-%s".format(documents.incrementAndGet(), number.filter { it.isLetterOrDigit() })
            File(received, "$name.sff").writeBytes(sff)
            val pages = runCatching { decodeSff(sff) }.getOrDefault(emptyList())
            pages.forEachIndexed { i, page -> ImageIO.write(page, "png", File(received, "$name-p${i + 1}.png")) }
            return pages.size
        }

        private fun send(command: Int, sub: Int, no: Int = msgNo++ and 0xFFFF, params: Params.() -> Unit) {
            val p = Params().apply(params).toByteArray()
            val length = 8 + p.size
            val frame = Params()
            frame.write(((length + 2) shr 8) and 0xFF); frame.write((length + 2) and 0xFF)
            frame.u16(length); frame.u16(applId); frame.write(command); frame.write(sub); frame.u16(no)
            frame.write(p)
            synchronized(out) { out.write(frame.toByteArray()); out.flush() }
        }
    }

    private class Msg(val raw: ByteArray) {
        fun u8(i: Int) = raw[i].toInt() and 0xFF
        fun u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
        fun u32(i: Int) = u16(i).toLong() or (u16(i + 2).toLong() shl 16)
        val length get() = u16(0)
        val command get() = u8(4)
        val sub get() = u8(5)
        val no get() = u16(6)
    }

    private class Params : ByteArrayOutputStream() {
        fun u16(v: Int) { write(v and 0xFF); write((v shr 8) and 0xFF) }
        fun u32(v: Long) { u16((v and 0xFFFF).toInt()); u16((v shr 16).toInt()) }
        fun struct(content: ByteArray = ByteArray(0)) { write(content.size); write(content) }
        fun struct(build: Params.() -> Unit) = struct(Params().apply(build).toByteArray())
    }

    companion object {
        const val REQ = 0x80
        const val CONF = 0x81
        const val IND = 0x82
        const val LISTEN = 0x05
        const val CONNECT = 0x02
        const val CONNECT_ACTIVE = 0x03
        const val DISCONNECT = 0x04
        const val CONNECT_B3 = 0x82
        const val CONNECT_B3_ACTIVE = 0x83
        const val DISCONNECT_B3 = 0x84
        const val DATA_B3 = 0x86

        /** SFF-Dokument in Seitenbilder: Zeilen Modified Huffman, LSB zuerst (1 = schwarz). */
        fun decodeSff(sff: ByteArray): List<BufferedImage> {
            require(String(sff, 0, 4, Charsets.ISO_8859_1) == "Sfff") { "no SFF" }
            val white = FaxTiff.WHITE.entries.associate { (run, code) -> code to run }
            val black = FaxTiff.BLACK.entries.associate { (run, code) -> code to run }
            val pages = ArrayList<BufferedImage>()
            var rows = ArrayList<BooleanArray>()
            var width = FaxTiff.WIDTH
            fun finishPage() {
                if (rows.isEmpty()) return
                val image = BufferedImage(width, rows.size, BufferedImage.TYPE_BYTE_BINARY)
                rows.forEachIndexed { y, row -> row.forEachIndexed { x, b -> image.setRGB(x, y, if (b) 0x000000 else 0xFFFFFF) } }
                pages += image
                rows = ArrayList()
            }
            fun line(at: Int, size: Int) {
                val row = BooleanArray(width)
                var bit = 0
                var x = 0
                var isBlack = false
                var code = ""
                while (x < width && bit < size * 8) {
                    code += (sff[at + bit / 8].toInt() shr (bit % 8)) and 1
                    bit++
                    val run = (if (isBlack) black else white)[code] ?: continue
                    code = ""
                    for (i in x until minOf(width, x + run)) row[i] = isBlack
                    x += run
                    if (run < 64) isBlack = !isBlack
                }
                rows += row
            }
            var i = sff[10].toInt() and 0xFF or ((sff[11].toInt() and 0xFF) shl 8)
            while (i < sff.size) {
                val b = sff[i].toInt() and 0xFF
                when {
                    b == 254 -> {
                        val length = sff[i + 1].toInt() and 0xFF
                        finishPage()
                        if (length == 0) break
                        width = sff[i + 6].toInt() and 0xFF or ((sff[i + 7].toInt() and 0xFF) shl 8)
                        i += 2 + length
                    }
                    b in 1..216 -> { line(i + 1, b); i += 1 + b }
                    b == 0 -> {
                        val length = sff[i + 1].toInt() and 0xFF or ((sff[i + 2].toInt() and 0xFF) shl 8)
                        line(i + 3, length); i += 3 + length
                    }
                    b in 217..253 -> { repeat(b - 216) { rows += BooleanArray(width) }; i++ }
                    else -> i += 2 + (sff[i + 1].toInt() and 0xFF)
                }
            }
            finishPage()
            return pages
        }
    }
}
