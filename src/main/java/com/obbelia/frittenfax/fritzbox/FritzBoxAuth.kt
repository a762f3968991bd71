package com.obbelia.frittenfax.fritzbox

import android.content.Context
import com.obbelia.frittenfax.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Anmeldung an der Weboberfläche der Box ([host]) über `login_sid.lua` (Version 2:
 * PBKDF2-Challenge, ältere Boxen MD5). Liefert eine Sitzungs-ID oder den Grund der Ablehnung.
 */
class FritzBoxAuth(private val host: String) {

    /** Ergebnis einer Anmeldung: [sid] bei Erfolg, sonst ist [errorText] der Grund. */
    class Result internal constructor(
        val sid: String?,
        private val resId: Int = 0,
        private val args: List<Any> = emptyList(),
    ) {
        fun errorText(context: Context): String =
            if (resId == 0) "" else context.getString(resId, *args.toTypedArray())
    }

    fun login(user: String, password: String): Result = try {
        val info = sessionInfo("GET", null)
        val block = info.blockTime()
        val challenge = info.text("Challenge")
        when {
            // Die Box sperrt nach Fehlversuchen für einige Sekunden
            block > 0 -> Result(null, R.string.login_err_blocked, listOf(block))
            challenge.isEmpty() -> Result(null, R.string.login_err_not_box)
            else -> {
                val body = "username=" + URLEncoder.encode(user, "UTF-8") +
                    "&response=" + URLEncoder.encode(response(challenge, password), "UTF-8")
                val answer = sessionInfo("POST", body)
                val sid = answer.text("SID")
                // Nach einem Fehlversuch nennt die Antwort schon die nächste Sperrzeit; der
                // Grund ist aber der falsche Benutzer oder das falsche Kennwort
                if (sid.isNotEmpty() && sid.any { it != '0' }) Result(sid) else Result(null, R.string.calls_err_auth)
            }
        }
    } catch (e: StatusException) {
        Result(null, R.string.calls_err_status, listOf(e.code))
    } catch (e: IOException) {
        Result(null, R.string.calls_err_no_answer)
    } catch (e: Exception) {
        // Keine SessionInfo: an der Adresse antwortet keine Box
        Result(null, R.string.login_err_not_box)
    }

    /** Beendet die Sitzung [sid]; Fehler dabei werden ignoriert. */
    fun logout(sid: String) {
        runCatching { sessionInfo("POST", "logout=1&sid=" + URLEncoder.encode(sid, "UTF-8")) }
    }

    private class StatusException(val code: Int) : IOException("login_sid.lua status $code")

    private fun sessionInfo(method: String, body: String?): org.w3c.dom.Element {
        val conn = URL("http://$host/login_sid.lua?version=2").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 5_000
            conn.readTimeout = 15_000
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            if (code != 200) throw StatusException(code)
            val xml = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return parseBoxXml(xml).also { require(it.tagName == "SessionInfo") { "no SessionInfo" } }
        } finally {
            conn.disconnect()
        }
    }

    private fun org.w3c.dom.Element.blockTime(): Int = text("BlockTime").toIntOrNull() ?: 0

    private fun response(challenge: String, password: String): String {
        val parts = challenge.split('$')
        if (parts.size == 5 && parts[0] == "2") {
            // 2$<iter1>$<salt1>$<iter2>$<salt2>: zweimal PBKDF2-HMAC-SHA256
            val hash1 = pbkdf2(password.toByteArray(Charsets.UTF_8), hex(parts[2]), parts[1].toInt())
            val hash2 = pbkdf2(hash1, hex(parts[4]), parts[3].toInt())
            return parts[4] + "$" + hash2.toHex()
        }
        // Alte Boxen: MD5 über "challenge-kennwort" in UTF-16LE
        val md5 = MessageDigest.getInstance("MD5")
            .digest("$challenge-$password".toByteArray(Charsets.UTF_16LE))
        return "$challenge-" + md5.toHex()
    }

    /** PBKDF2-HMAC-SHA256 mit 32 Byte Ergebnis (ein Block). */
    private fun pbkdf2(key: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        var u = mac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
        val out = u.copyOf()
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in out.indices) out[i] = (out[i].toInt() xor u[i].toInt()).toByte()
        }
        return out
    }

    private fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
