package com.obbelia.frittenfax.license

/**
 * Der eingebaute öffentliche Schlüssel, mit dem Lizenzschlüssel und Sperrliste signiert sind, und
 * das Finden eines Lizenzschlüssels (`FFL1.<Nutzdaten>.<Signatur>`) in eingefügtem Text, einer
 * Schlüsseldatei oder einem QR-Inhalt.
 */
object LicenseKey {

    /** Ed25519, hex; derselbe Schlüssel wie für die Sperrliste ([Blocklist.parse]). */
    const val publicKeyHex = "2ca69d6740a0098628a147121c9dd1ed0fd743903eb09b0ee0e026120c6ec364"

    /** Wie bei der Sperrliste: 86 base64url-Zeichen = 64 Signaturbytes, ohne '.'. */
    private val PATTERN = Regex("FFL1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]{86}")

    /** Der Schlüsseltext im übergebenen Text, ohne Leerraum; null, wenn keiner darin steht. */
    fun extract(raw: String?): String? = PATTERN.find(LicenseCodec.compact(raw))?.value
}
