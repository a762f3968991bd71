// Part of the FRITZ!Box stand-in (see FritzBox.kt): the box's fax storage, the share FRITZ.NAS
// over <dir> (faxes in <dir>/FRITZ/faxbox/), served by Debian's samba. smbd runs on a free high
// port on 127.0.0.1 with its own configuration and user database in a temporary folder; the box
// user maps to the local root account. Port 445 at the box's address is relayed to it.
package stubs.fritzbox

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread

/**
 * Serves <dir> as an SMB share through a real smbd. It writes a private configuration and password
 * database into a temporary folder, starts smbd on a free loopback port and waits until that port
 * accepts connections. It then relays each accepted connection to smbd, with one pump thread per
 * direction. close() stops the relay first, then smbd, and then deletes the temporary folder.
 */
class FaxShare(
    address: InetAddress,
    private val dir: File,
    user: String,
    password: String,
    port: Int = 445,
) : AutoCloseable {
    private val work: File = Files.createTempDirectory("fritzbox-smb").toFile()
    private val smbPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val smbd: Process
    private val relay: ServerSocket

    init {
        File(dir, "FRITZ/faxbox").mkdirs()
        listOf("lock", "state", "cache", "pid", "private", "ncalrpc").forEach { File(work, it).mkdirs() }
        File(work, "users.map").writeText("root = $user\n")
        val conf = File(work, "smb.conf")
        conf.writeText(
            """
            [global]
            server role = standalone server
            smb ports = $smbPort
            interfaces = 127.0.0.1
            bind interfaces only = yes
            disable netbios = yes
            server min protocol = SMB2
            load printers = no
            printcap name = /dev/null
            disable spoolss = yes
            passdb backend = tdbsam:${work}/private/passdb.tdb
            username map = ${work}/users.map
            log file = ${work}/log.smbd
            """.trimIndent() + "\n" +
                listOf("lock directory", "state directory", "cache directory", "pid directory", "private dir", "ncalrpc dir")
                    .zip(listOf("lock", "state", "cache", "pid", "private", "ncalrpc"))
                    .joinToString("") { (k, d) -> "$k = ${File(work, d)}\n" } +
                "[FRITZ.NAS]\npath = ${dir.absolutePath}\nread only = no\nvalid users = root\n",
        )
        val pw = ProcessBuilder("smbpasswd", "-c", conf.path, "-a", "-s", "root").redirectErrorStream(true).start()
        pw.outputStream.use { it.write("$password\n$password\n".toByteArray()) }
        check(pw.waitFor() == 0) { "smbpasswd: " + pw.inputStream.readBytes().toString(Charsets.UTF_8) }
        // smbd in its own process group: on exit it signals its whole group
        smbd = ProcessBuilder("smbd", "-F", "-s", conf.path)
            .redirectErrorStream(true).redirectOutput(File(work, "smbd.out")).start()
        waitForSmbd()
        relay = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(address, port)) }
        thread(isDaemon = true, name = "fritzbox-smb-relay") { accept() }
    }

    private fun waitForSmbd() {
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            if (runCatching { Socket("127.0.0.1", smbPort).close() }.isSuccess) return
            check(smbd.isAlive && System.currentTimeMillis() < until) {
                "smbd did not start: " + File(work, "smbd.out").readText()
            }
            Thread.sleep(100)
        }
    }

    private fun accept() {
        while (!relay.isClosed) {
            val client = try { relay.accept() } catch (_: IOException) { return }
            val server = try { Socket("127.0.0.1", smbPort) } catch (_: IOException) { client.close(); continue }
            pump(client, server)
            pump(server, client)
        }
    }

    private fun pump(from: Socket, to: Socket) = thread(isDaemon = true, name = "fritzbox-smb-pump") {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
        } catch (_: IOException) {
        } finally {
            from.close()
            to.close()
        }
    }

    override fun close() {
        relay.close()
        smbd.destroy()
        if (!smbd.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) smbd.destroyForcibly()
        work.deleteRecursively()
    }
}
