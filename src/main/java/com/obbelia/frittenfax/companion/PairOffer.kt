/*
 * Builds a pairing offer either from a scanned QR string or from a typed address and code. Bad
 * input throws Invalid, whose Problem names the failed check. parseQr decodes the JSON after the
 * prefix and needs a pc id plus a host or at least one ip. fromCode checks only the format and
 * leaves pc id, name and ips empty. Both run the code through normalizedCode, so "ab12.cd34
 * ef56-gh78" becomes "AB12-CD34-EF56-GH78".
 */
package com.obbelia.frittenfax.companion

import org.json.JSONObject
import java.util.Locale

/**
 * Kopplungsangebot des PCs: aus seinem QR-Code („FFPAIR1:" + b64u-JSON mit pc, name, host,
 * ips, port, code, exp) oder aus Adresse und Code, die der PC anzeigt.
 */
class PairOffer(
    val pcId: String,
    val name: String,
    val host: String,
    val ips: List<String>,
    val port: Int,
    val code: String,
    /** Ablauf des Angebots (ms), 0 = unbekannt. */
    val expires: Long = 0,
) {
    enum class Problem { NOT_PAIRING, FORMAT, EXPIRED, ADDRESS, CODE }

    class Invalid(val problem: Problem) : Exception(problem.name)

    companion object {
        const val PREFIX = "FFPAIR1:"
        const val DEFAULT_PORT = 8382

        /**
         * Four groups of 2 to 8 uppercase letters or digits, separated by dash, dot or space; it
         * is matched after uppercasing.
         */
        private val CODE = Regex("[A-Z0-9]{2,8}([-. ][A-Z0-9]{2,8}){3}")
        private val HOST = Regex("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?")

        fun isPairing(raw: String): Boolean = raw.trim().startsWith(PREFIX)

        fun parseQr(raw: String, now: Long = System.currentTimeMillis()): PairOffer {
            if (!isPairing(raw)) throw Invalid(Problem.NOT_PAIRING)
            // A prefix body that fails to decode or is not a JSON object ends as FORMAT.
            val o = runCatching { JSONObject(String(CompanionCrypto.unb64u(raw.trim().removePrefix(PREFIX)))) }
                .getOrNull() ?: throw Invalid(Problem.FORMAT)
            val ips = o.optJSONArray("ips")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
            val offer = PairOffer(
                o.optString("pc"), o.optString("name"), o.optString("host"), ips,
                o.optInt("port", DEFAULT_PORT), normalizedCode(o.optString("code")) ?: throw Invalid(Problem.FORMAT),
                o.optLong("exp"),
            )
            if (offer.pcId.isBlank() || (offer.host.isBlank() && ips.isEmpty())) throw Invalid(Problem.FORMAT)
            // An exp of 0 means unknown and never expires; with now = 6000, exp = 5000 is EXPIRED,
            // while exp = 6000 still passes.
            if (offer.expires in 1 until now) throw Invalid(Problem.EXPIRED)
            return offer
        }

        /** Adresse („host" oder „host:port") und Code von Hand; prüft nur das Format. */
        fun fromCode(address: String, code: String): PairOffer {
            val a = address.trim()
            // "box.local:8383" gives host "box.local" and port 8383, and "box.local" alone gets
            // DEFAULT_PORT. "box:" yields a null port, which becomes ADDRESS. Any address with
            // several colons keeps colons in host, so HOST rejects it.
            val host = a.substringBeforeLast(':').takeIf { ':' in a } ?: a
            val port = if (':' in a) a.substringAfterLast(':').toIntOrNull() else DEFAULT_PORT
            if (!HOST.matches(host) || port == null || port !in 1..65535) throw Invalid(Problem.ADDRESS)
            val c = normalizedCode(code) ?: throw Invalid(Problem.CODE)
            return PairOffer("", "", host, emptyList(), port, c)
        }

        /** Großbuchstaben, Gruppen mit „-" verbunden; null bei falschem Format. */
        private fun normalizedCode(code: String): String? {
            val c = code.trim().uppercase(Locale.ROOT)
            if (!CODE.matches(c)) return null
            return c.split('-', '.', ' ').joinToString("-")
        }
    }
}
