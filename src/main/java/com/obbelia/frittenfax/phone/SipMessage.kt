/*
 * Models a SIP message as a start line, an ordered list of name/value header pairs and a raw byte
 * body, and converts it to and from the wire format. parse finds the blank line, splits the head
 * into header pairs (joining continuation lines) and cuts the body by Content-Length. encode
 * rewrites Content-Length and writes the pairs in their stored order. Header lookups go through
 * canonical, so compact one-letter names and full names match each other without regard to case,
 * and comma-joined Via values come back one by one. SipDigest builds Digest authorization values
 * with MD5 from a parsed challenge.
 */
package com.obbelia.frittenfax.phone

import java.security.MessageDigest

/**
 * Eine SIP-Nachricht (Anfrage oder Antwort): Startzeile, Kopfzeilen in ihrer Reihenfolge, Body.
 */
internal class SipMessage(
    val firstLine: String,
    val headers: MutableList<Pair<String, String>> = mutableListOf(),
    var body: ByteArray = ByteArray(0),
) {
    /**
     * A start line beginning with the version token is a response, e.g. "SIP/2.0 200 OK"; anything
     * else, like "INVITE sip:x SIP/2.0", counts as a request.
     */
    val isRequest: Boolean get() = !firstLine.startsWith("SIP/2.0")

    /** Methode der Anfrage; bei einer Antwort die Methode aus CSeq. */
    val method: String
        get() = if (isRequest) firstLine.substringBefore(' ') else cseqMethod

    /** Request-URI einer Anfrage. */
    val uri: String get() = firstLine.split(' ').getOrElse(1) { "" }

    /** Statuscode einer Antwort; 0 bei einer Anfrage. */
    val code: Int get() = if (isRequest) 0 else firstLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0

    /**
     * limit = 3 keeps the spaces inside the reason phrase: "SIP/2.0 486 Busy Here" gives "Busy
     * Here".
     */
    val reason: String get() = if (isRequest) "" else firstLine.split(' ', limit = 3).getOrElse(2) { "" }

    val callId: String get() = header("Call-ID").orEmpty()
    /**
     * CSeq has the form "<number> <method>": "12 INVITE" gives 12 here and "INVITE" in cseqMethod,
     * while a missing or non-numeric value gives 0.
     */
    val cseq: Int get() = header("CSeq")?.trim()?.substringBefore(' ')?.toIntOrNull() ?: 0
    val cseqMethod: String get() = header("CSeq")?.trim()?.substringAfter(' ')?.trim().orEmpty()
    val fromTag: String get() = param(header("From"), "tag")
    val toTag: String get() = param(header("To"), "tag")

    /** branch der obersten Via-Zeile. */
    val branch: String get() = param(headers("Via").firstOrNull(), "branch")

    val bodyText: String get() = String(body, Charsets.UTF_8)

    /** Erste Kopfzeile dieses Namens (auch in Kurzform), ohne Groß/Klein-Unterschied. */
    fun header(name: String): String? = headers(name).firstOrNull()

    /** Alle Werte dieses Namens; durch Komma zusammengefasste Via-Werte einzeln. */
    fun headers(name: String): List<String> {
        // The stored name and the queried name both pass through canonical, so "v" and "Via" find
        // each other. Only Via values are split on commas outside quotes; other headers are
        // returned as stored.
        val full = canonical(name)
        val values = headers.filter { canonical(it.first).equals(full, ignoreCase = true) }.map { it.second }
        return if (full.equals("Via", true)) values.flatMap { splitOutsideQuotes(it) } else values
    }

    /**
     * Drops every header of this name, in any form, and appends one new entry, so the header moves
     * to the last position; returns this for chaining.
     */
    fun set(name: String, value: String): SipMessage {
        remove(name)
        headers += name to value
        return this
    }

    /**
     * Appends without removing anything, so repeated headers such as several Via lines are
     * possible.
     */
    fun add(name: String, value: String): SipMessage {
        headers += name to value
        return this
    }

    fun remove(name: String) {
        val full = canonical(name)
        headers.removeAll { canonical(it.first).equals(full, ignoreCase = true) }
    }

    /** Als Bytes; Content-Length wird aus dem Body gesetzt. */
    fun encode(): ByteArray {
        set("Content-Length", body.size.toString())
        // Content-Length was just replaced from body.size, so a stale value or a compact "l" left
        // over from parsing cannot disagree with the bytes sent, and that header always ends up
        // last.
        val head = StringBuilder(firstLine).append("\r\n")
        headers.forEach { (n, v) -> head.append(n).append(": ").append(v).append("\r\n") }
        head.append("\r\n")
        return head.toString().toByteArray(Charsets.UTF_8) + body
    }

    /**
     * Goes through encode, so printing a message also rewrites its Content-Length header.
     */
    override fun toString(): String = String(encode(), Charsets.UTF_8)

    companion object {
        // Maps compact header forms to full names; canonical lowercases the name before the
        // lookup, so "V" also maps to "Via".
        private val COMPACT = mapOf(
            "v" to "Via", "f" to "From", "t" to "To", "i" to "Call-ID", "m" to "Contact",
            "l" to "Content-Length", "c" to "Content-Type", "k" to "Supported", "e" to "Content-Encoding",
        )

        // Unknown names pass through unchanged; callers still compare them without regard to case.
        private fun canonical(name: String): String = COMPACT[name.lowercase()] ?: name

        /** Liest eine Nachricht; null, wenn die Bytes keine SIP-Nachricht sind. */
        fun parse(data: ByteArray, length: Int = data.size): SipMessage? {
            // Searches the first length bytes for CR LF CR LF. When length is below 4 the range is
            // empty and parse returns null.
            var end = -1
            for (i in 0..length - 4) {
                if (data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte() &&
                    data[i + 2] == '\r'.code.toByte() && data[i + 3] == '\n'.code.toByte()
                ) { end = i; break }
            }
            if (end < 0) return null
            // Only the head is decoded as text; the body stays raw bytes.
            val lines = String(data, 0, end, Charsets.UTF_8).split("\r\n")
            val first = lines.first().trim()
            // Accepts a response starting with "SIP/2.0 " or a request ending in " SIP/2.0"; any
            // other first line makes parse return null.
            if (!first.startsWith("SIP/2.0 ") && !first.endsWith(" SIP/2.0")) return null
            val msg = SipMessage(first)
            for (line in lines.drop(1)) {
                // Fortsetzungszeilen (beginnen mit Leerraum) gehören zur vorigen Kopfzeile.
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    // A continuation line before any header has nothing to join to and is dropped.
                    val last = msg.headers.removeLastOrNull() ?: continue
                    msg.headers += last.first to (last.second + " " + line.trim())
                    continue
                }
                val colon = line.indexOf(':')
                // Lines without a colon, or starting with one, are skipped instead of failing the
                // whole message.
                if (colon <= 0) continue
                msg.headers += line.substring(0, colon).trim() to line.substring(colon + 1).trim()
            }
            val start = end + 4
            // Without a numeric Content-Length, the body is everything after the blank line.
            val declared = msg.header("Content-Length")?.trim()?.toIntOrNull() ?: (length - start)
            // Clamping keeps the copy inside the received bytes: with 100 bytes after the head and
            // Content-Length 150 the body is 100 bytes, a negative value gives an empty body, and
            // bytes beyond the declared length are ignored.
            msg.body = data.copyOfRange(start, start + declared.coerceIn(0, length - start))
            return msg
        }

        fun request(method: String, uri: String) = SipMessage("$method $uri SIP/2.0")

        /** Antwort auf [req]: Via, From, To, Call-ID und CSeq übernommen, [toTag] ergänzt. */
        fun response(req: SipMessage, code: Int, reason: String, toTag: String? = null): SipMessage {
            val res = SipMessage("SIP/2.0 $code $reason")
            // Each Via value of the request is copied in order, comma-joined values as separate
            // lines, so the response follows the request's path back.
            req.headers("Via").forEach { res.add("Via", it) }
            res.add("From", req.header("From").orEmpty())
            var to = req.header("To").orEmpty()
            // The tag is added only when the request's To has none, so a response inside an
            // existing dialog keeps the tag already there.
            if (toTag != null && param(to, "tag").isEmpty()) to += ";tag=$toTag"
            res.add("To", to)
            res.add("Call-ID", req.callId)
            res.add("CSeq", req.header("CSeq").orEmpty())
            return res
        }

        /** Parameter `name=` einer Kopfzeile außerhalb der spitzen Klammern. */
        fun param(header: String?, name: String): String {
            if (header == null) return ""
            // Only the text after the last '>' is searched, so parameters inside an angle-bracket
            // URI such as <sip:a;tag=x> are ignored; without a '>', the whole value is searched.
            val outside = header.substringAfterLast('>', header)
            // The parameter must follow a ';' and is matched without regard to case; its value
            // stops at ';', ',' or whitespace, and a missing parameter gives an empty string.
            return Regex("""(?i);\s*$name=([^;,\s]*)""").find(outside)?.groupValues?.get(1).orEmpty()
        }

        /** Die URI in `<...>`, sonst der Wert bis zum ersten `;`. */
        fun uriOf(header: String): String =
            if ('<' in header) header.substringAfter('<').substringBefore('>')
            else header.trim().substringBefore(';')

        /** Benutzerteil einer SIP-URI: `sip:0301234@host` → `0301234`. */
        fun userOf(header: String): String =
            uriOf(header).substringAfter(':').substringBefore('@', "").substringBefore(';')

        // Splits at commas outside double quotes, so a quoted display name that contains a comma
        // stays whole; pieces are trimmed and empty ones are dropped.
        private fun splitOutsideQuotes(value: String): List<String> {
            val parts = mutableListOf<String>()
            var quoted = false
            var start = 0
            value.forEachIndexed { i, c ->
                if (c == '"') quoted = !quoted
                if (c == ',' && !quoted) { parts += value.substring(start, i).trim(); start = i + 1 }
            }
            parts += value.substring(start).trim()
            return parts.filter { it.isNotEmpty() }
        }
    }
}

/** HTTP-Digest (RFC 2617) für REGISTER und INVITE. */
internal object SipDigest {
    /**
     * Parsed Digest challenge: algorithm defaults to MD5, and qop is either "auth" or null.
     */
    class Challenge(
        val realm: String,
        val nonce: String,
        val opaque: String?,
        val algorithm: String,
        val qop: String?,
    )

    /** `Digest realm="…", nonce="…", …`; null bei einem anderen Schema. */
    fun parseChallenge(header: String): Challenge? {
        val text = header.trim()
        if (!text.startsWith("Digest", ignoreCase = true)) return null
        /**
         * Values may be quoted or bare; the six characters of "Digest" are skipped, and keys are
         * lowercased so "Nonce" and "nonce" match. For a repeated key the last occurrence wins.
         */
        val values = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]*))""").findAll(text.substring(6))
            .associate { it.groupValues[1].lowercase() to (it.groups[2]?.value ?: it.groupValues[3]) }
        /**
         * A challenge without a nonce cannot be answered and yields null.
         */
        val nonce = values["nonce"] ?: return null
        // Von mehreren qop-Angaben nehmen wir auth.
        val qop = values["qop"]?.split(',')?.map { it.trim() }?.let { if ("auth" in it) "auth" else null }
        /**
         * If qop lists only other options, such as auth-int, qop becomes null and the response is
         * computed and sent without nc and cnonce.
         */
        return Challenge(values["realm"].orEmpty(), nonce, values["opaque"], values["algorithm"] ?: "MD5", qop)
    }

    /** Wert für Authorization/Proxy-Authorization. */
    fun authorization(
        c: Challenge, user: String, password: String, method: String, uri: String,
        nc: Int = 1, cnonce: String = randomHex(8),
    ): String {
        // nc is sent as eight lowercase hex digits: 1 becomes 00000001, and 26 becomes 0000001a.
        val ncText = "%08x".format(nc)
        val response = response(c, user, password, method, uri, ncText, cnonce)
        val sb = StringBuilder("Digest username=\"$user\", realm=\"${c.realm}\", nonce=\"${c.nonce}\", uri=\"$uri\", response=\"$response\", algorithm=${c.algorithm}")
        // qop, nc and cnonce are sent only when the challenge offered auth, which matches the way
        // response hashes them.
        if (c.qop != null) sb.append(", qop=${c.qop}, nc=$ncText, cnonce=\"$cnonce\"")
        if (c.opaque != null) sb.append(", opaque=\"${c.opaque}\"")
        return sb.toString()
    }

    /**
     * HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri). With qop, the nonce, nc, cnonce
     * and qop go between them; otherwise only the nonce does. The challenge's algorithm field is
     * not read here, so the hash is always MD5.
     */
    fun response(c: Challenge, user: String, password: String, method: String, uri: String, nc: String, cnonce: String): String {
        val ha1 = md5("$user:${c.realm}:$password")
        val ha2 = md5("$method:$uri")
        return if (c.qop != null) md5("$ha1:${c.nonce}:$nc:$cnonce:${c.qop}:$ha2") else md5("$ha1:${c.nonce}:$ha2")
    }

    /**
     * Lowercase hex of the MD5 digest, two digits per byte, 32 characters in all.
     */
    fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Gives 2 × bytes lowercase hex characters from SecureRandom; for example, 8 bytes give 16
     * characters.
     */
    fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { java.security.SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
