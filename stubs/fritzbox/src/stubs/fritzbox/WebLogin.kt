// Part of the FRITZ!Box stand-in (see FritzBox.kt): the web login login_sid.lua (version 2) on
// port 80. The challenge is "2$iter1$salt1$iter2$salt2" (PBKDF2-HMAC-SHA256 twice); a wrong
// answer blocks further logins for 1, 2, 4, ... seconds, as the box does; logout=1 ends a session.
package stubs.fritzbox

import com.sun.net.httpserver.HttpExchange
import java.net.InetAddress
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class WebLogin(
    address: InetAddress,
    private val user: String,
    private val password: String,
    port: Int = 80,
) : AutoCloseable {
    private val sessions: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private var challenge = newChallenge()
    private var failures = 0
    private var blockedUntil = 0L

    private val server = httpServer(address, port) { ex ->
        if (ex.requestURI.path != "/login_sid.lua") ex.reply(404, "text/html", "<html>404</html>")
        else synchronized(this) { handle(ex) }
    }

    private fun handle(ex: HttpExchange) {
        val p = ex.params()
        var sid = "0000000000000000"
        when {
            p["logout"] == "1" -> p["sid"]?.let { sessions.remove(it) }
            p["sid"] in sessions -> sid = p["sid"]!!
            p.containsKey("response") && blockSeconds() == 0 -> {
                if (p["username"] == user && p["response"] == expected(challenge)) {
                    failures = 0
                    sid = randomHex(8)
                    sessions += sid
                } else {
                    failures++
                    blockedUntil = System.currentTimeMillis() + (1000L shl (failures - 1).coerceAtMost(6))
                }
                challenge = newChallenge()
            }
        }
        // Rights stays empty even for a valid session, whereas the box lists that session's rights
        // there.
        ex.reply(
            200, "text/xml",
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><SessionInfo><SID>$sid</SID>" +
                "<Challenge>$challenge</Challenge><BlockTime>${blockSeconds()}</BlockTime>" +
                "<Rights></Rights><Users><User last=\"1\">$user</User></Users></SessionInfo>",
        )
    }

    private fun blockSeconds(): Int =
        ((blockedUntil - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0).toInt()

    /**
     * Every challenge is a version-2 one and the version parameter is ignored, unlike the box,
     * which gives an MD5 challenge unless version=2 is asked for.
     */
    private fun newChallenge() = "2$1000$${randomHex(16)}$50$${randomHex(16)}"

    private fun expected(challenge: String): String {
        val (_, iter1, salt1, iter2, salt2) = challenge.split('$')
        val hash1 = pbkdf2(password.toByteArray(), unhex(salt1), iter1.toInt())
        return salt2 + "$" + pbkdf2(hash1, unhex(salt2), iter2.toInt()).hex()
    }

    private fun pbkdf2(key: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        var u = mac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
        val t = u.copyOf()
        repeat(iterations - 1) { u = mac.doFinal(u); for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte() }
        return t
    }

    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    override fun close() = server.stop(0)
}
