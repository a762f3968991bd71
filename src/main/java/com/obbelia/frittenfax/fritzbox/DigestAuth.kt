package com.obbelia.frittenfax.fritzbox

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * HTTP-Digest-Anmeldung (RFC 2617, MD5, qop "auth"), wie sie die TR-064-Schnittstelle
 * der Box nach einer 401-Antwort verlangt.
 */
object DigestAuth {

    /** Die Werte aus einem `WWW-Authenticate: Digest ...`-Kopf. */
    class Challenge(
        val realm: String,
        val nonce: String,
        val qop: String?,
        val opaque: String?,
        val algorithm: String?,
    )

    private val param = Regex("""(\w+)\s*=\s*(?:"((?:[^"\\]|\\.)*)"|([^\s,]+))""")

    /** Liest die Challenge; null, wenn der Kopf keine Digest-Challenge mit realm und nonce ist. */
    fun parseChallenge(header: String): Challenge? {
        val trimmed = header.trim()
        if (!trimmed.startsWith("Digest ", ignoreCase = true)) return null
        val values = param.findAll(trimmed.substring(7)).associate { m ->
            m.groupValues[1].lowercase() to (m.groups[2]?.value?.replace("\\", "") ?: m.groupValues[3])
        }
        val realm = values["realm"] ?: return null
        val nonce = values["nonce"] ?: return null
        return Challenge(realm, nonce, values["qop"], values["opaque"], values["algorithm"])
    }

    /** Der Wert des Authorization-Kopfs für [method] auf [uri]. */
    fun authorization(
        challenge: Challenge,
        user: String,
        password: String,
        method: String,
        uri: String,
        cnonce: String = newCnonce(),
    ): String {
        val ha1 = md5("$user:${challenge.realm}:$password")
        val ha2 = md5("$method:$uri")
        // Bietet die Box "auth" an (auch neben "auth-int"), wird qop=auth benutzt
        val auth = challenge.qop?.split(',')?.any { it.trim() == "auth" } == true
        val nc = "00000001"
        val response = if (auth) md5("$ha1:${challenge.nonce}:$nc:$cnonce:auth:$ha2")
        else md5("$ha1:${challenge.nonce}:$ha2")
        return buildString {
            append("Digest username=\"").append(user).append('"')
            append(", realm=\"").append(challenge.realm).append('"')
            append(", nonce=\"").append(challenge.nonce).append('"')
            append(", uri=\"").append(uri).append('"')
            if (challenge.algorithm != null) append(", algorithm=").append(challenge.algorithm)
            if (auth) append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"')
            append(", response=\"").append(response).append('"')
            if (challenge.opaque != null) append(", opaque=\"").append(challenge.opaque).append('"')
        }
    }

    private fun newCnonce(): String =
        ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
