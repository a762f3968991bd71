// Part of the FRITZ!Box stand-in (see FritzBox.kt): the box's call monitor, a TCP line stream on
// port 1012. Every connected client gets one line per event, as the box writes them:
//   dd.MM.yy HH:mm:ss;RING;<connection>;<caller>;<called>;SIP0;
//   dd.MM.yy HH:mm:ss;DISCONNECT;<connection>;0;
// An incoming call is given by a command (ring(caller, called), or "ring <caller> <called>" on the
// stand-in's standard input) or by a file in <dir>/calls/ whose text is "<caller> <called>"; the
// file is removed once the call is announced.
package stubs.fritzbox

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class CallMonitor(address: InetAddress, private val dir: File, port: Int = 1012) : AutoCloseable {
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(address, port)) }
    private val clients = CopyOnWriteArrayList<Socket>()
    private var connection = 0
    @Volatile private var open = true

    init {
        thread(isDaemon = true, name = "callmonitor-accept") {
            while (open) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                clients += s
            }
        }
        thread(isDaemon = true, name = "callmonitor-folder") {
            val calls = File(dir, "calls")
            while (open) {
                calls.listFiles()?.sortedBy { it.name }?.forEach { f ->
                    val parts = f.readText().trim().split(Regex("\\s+"))
                    if (parts.size >= 2 && f.delete()) ring(parts[0], parts[1])
                }
                Thread.sleep(200)
            }
        }
    }

    /** Number of connected clients. */
    val listeners: Int get() = clients.size

    /** An incoming call from [caller] to the box's number [called], ended right after ringing. */
    @Synchronized
    fun ring(caller: String, called: String) {
        val id = connection++
        send("${now()};RING;$id;$caller;$called;SIP0;")
        send("${now()};DISCONNECT;$id;0;")
    }

    private fun send(line: String) {
        for (c in clients) {
            try {
                c.getOutputStream().apply { write("$line\r\n".toByteArray()); flush() }
            } catch (_: Exception) {
                clients -= c
                runCatching { c.close() }
            }
        }
    }

    private fun now() = SimpleDateFormat("dd.MM.yy HH:mm:ss").format(Date())

    override fun close() {
        open = false
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }
}
