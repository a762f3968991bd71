package com.obbelia.frittenfax.license

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bausteine für signierte Dokumente (Lizenzschlüssel, Sperrliste): Text säubern, Hex und
 * base64url lesen, Ed25519-Signaturen prüfen, JSON-Nutzdaten lesen.
 */
object LicenseCodec {

    /** X.509-Vorspann eines rohen 32-Byte-Ed25519-Schlüssels (SubjectPublicKeyInfo). */
    private val ED25519_SPKI = fromHex("302a300506032b6570032100")!!

    /** Entfernt Leerraum und Zeilenumbrüche, die beim Kopieren oder Umbrechen entstehen. */
    fun compact(text: String?): String = text.orEmpty().filterNot { it.isWhitespace() }

    fun fromHex(hex: String): ByteArray? {
        if (hex.length % 2 != 0) return null
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[2 * i], 16)
            val lo = Character.digit(hex[2 * i + 1], 16)
            if (hi < 0 || lo < 0) return null
            (hi * 16 + lo).toByte()
        }
    }

    /** base64url ohne Auffüllung; null bei ungültigen Zeichen. */
    fun unb64(text: String): ByteArray? = try {
        Base64.getUrlDecoder().decode(text)
    } catch (_: IllegalArgumentException) {
        null
    }

    /** Ed25519: [pub] 32 Byte, [sig] 64 Byte. Falsch bei jeder Abweichung. */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        return try {
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_SPKI + pub))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(msg)
                verify(sig)
            }
        } catch (_: Exception) {
            false
        }
    }

    /** JSON-Objekt aus UTF-8; Listen werden zu [List], `null` zu null. Null, wenn kein Objekt. */
    fun parseObject(bytes: ByteArray): Map<String, Any?>? = try {
        plain(JSONObject(String(bytes, Charsets.UTF_8))) as Map<String, Any?>
    } catch (_: Exception) {
        null
    }

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        else -> value
    }

    /** Genau die Zahl 1. */
    fun equalsOne(value: Any?): Boolean = (value as? Number)?.toDouble() == 1.0

    /** Fehlt, leer, 0 oder false. */
    fun falsy(value: Any?): Boolean = when (value) {
        null -> true
        is Boolean -> !value
        is Number -> value.toDouble() == 0.0
        is String -> value.isEmpty()
        else -> false
    }

    /** Das ISO-Datum (JJJJ-MM-TT) oder null. */
    fun isoDate(text: String): LocalDate? = try {
        LocalDate.parse(text)
    } catch (_: Exception) {
        null
    }

    fun text(value: Any?): String = value?.toString().orEmpty()
}
