// Stand-in for the FRITZ!Box (a device, not part of the app): one program on this machine that
// answers the box's protocols at one address, from the files in a folder:
//   <dir>/box.properties   user=..., password=...  (the box user: web login, TR-064 and the fax share)
//   <dir>/calllist.xml     the call list as the box sends it (<root><Call>...</Call></root>)
//   <dir>/phonebook*.xml   the phonebooks (ids 0, 1, ... in file name order)
//   <dir>/FRITZ/faxbox/    the fax box, served as the share FRITZ.NAS by Debian's samba
//   <dir>/calls/           incoming calls for the call monitor, one file each ("<caller> <called>")
// Each protocol is a small class started here: WebLogin (login_sid.lua on port 80), Tr064Server
// (TR-064 over http on 49000 with digest auth), CallMonitor (the call monitor's lines on 1012),
// FaxShare (smbd on a high port, reached on 445), CapiServer (the remote CAPI on 5031, as
// <dir>/capi.properties says).
// Run alone: FritzBox <dir> [address]; the address defaults to 127.0.0.1 (any 127.x.y.z works,
// so tests can run several boxes side by side). A line "ring <caller> <called>" on its standard
// input announces an incoming call.
package stubs.fritzbox

import java.io.File
import java.net.InetAddress
import java.util.Properties

class FritzBox(val dir: File, val address: InetAddress = InetAddress.getLoopbackAddress()) : AutoCloseable {
    private val settings = Properties().apply {
        File(dir, "box.properties").takeIf { it.isFile }?.reader()?.use { load(it) }
    }
    val user: String = settings.getProperty("user", "fritz1234")
    val password: String = settings.getProperty("password", "")

    private val parts = mutableListOf<AutoCloseable>()

    /** The call monitor; started with the box. */
    lateinit var calls: CallMonitor
        private set

    /** Startet die Dienste; [fax] false lässt die SMB-Freigabe aus (braucht samba). */
    fun start(fax: Boolean = true): FritzBox = apply {
        parts += WebLogin(address, user, password)
        parts += Tr064Server(address, dir, user, password)
        parts += CapiServer(dir, address)
        calls = CallMonitor(address, dir)
        parts += calls
        if (fax) parts += FaxShare(address, dir, user, password)
    }

    override fun close() {
        parts.asReversed().forEach { runCatching { it.close() } }
        parts.clear()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.isNotEmpty()) { "usage: FritzBox <dir> [address]" }
            val address = InetAddress.getByName(args.getOrElse(1) { "127.0.0.1" })
            val box = FritzBox(File(args[0]), address).start()
            Runtime.getRuntime().addShutdownHook(Thread { box.close() })
            println("FRITZ!Box stand-in at ${address.hostAddress} for ${box.dir}")
            System.`in`.bufferedReader().forEachLine { line ->
                val words = line.trim().split(Regex("\\s+"))
                if (words.size == 3 && words[0] == "ring") box.calls.ring(words[1], words[2])
            }
            Thread.currentThread().join()
        }
    }
}
