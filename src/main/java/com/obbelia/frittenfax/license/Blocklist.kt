package com.obbelia.frittenfax.license

/**
 * Sperrliste: signierte Liste gesperrter Lizenz-Nummern.
 *
 * Die Signatur wird mit einem fest hinterlegten öffentlichen Schlüssel über einen eigenen
 * Kontext-String geprüft (Domain-Trennung gegenüber anderen signierten Daten).
 */
object Blocklist {

    /** URL der veröffentlichten Sperrliste. */
    const val URL = "https://frittenfax.example/sperrliste.txt"

    /**
     * Prepended to the payload before verification, so a signature made over the same payload in
     * another context does not verify here.
     */
    private val CONTEXT = "FrittenFax-Sperrliste-1\n".toByteArray(Charsets.UTF_8)

    /** Ergebnis der Übernahme-Entscheidung. */
    enum class SaveResult { NEW, OLD, INVALID }

    /**
     * The 86 unpadded base64url characters decode to exactly 64 signature bytes. The character
     * classes exclude '.', so the split below always yields three parts.
     */
    private val PATTERN = Regex("FFS1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]{86}")

    /**
     * Prüft ein Sperrlisten-Dokument. Das FFS1-Token wird irgendwo im Dokument gesucht statt
     * zeilengenau geparst; Text drumherum ist dadurch egal. `null` bei jeder Abweichung:
     * Signatur, Version, Stand oder ID-Liste.
     */
    fun parse(text: String?, publicKeyHex: String = "2ca69d6740a0098628a147121c9dd1ed0fd743903eb09b0ee0e026120c6ec364"): BlocklistData? {
        val doc = LicenseCodec.compact(text)
        val token = PATTERN.find(doc)?.value ?: return null
        val pub = LicenseCodec.fromHex(publicKeyHex) ?: return null
        val p = token.split('.')
        val payloadBytes = LicenseCodec.unb64(p[1]) ?: return null
        val sig = LicenseCodec.unb64(p[2]) ?: return null
        // The key must be exactly 32 bytes long.
        if (pub.size != 32 || !LicenseCodec.verify(pub, CONTEXT + payloadBytes, sig)) return null

        val o = LicenseCodec.parseObject(payloadBytes) ?: return null
        if (!LicenseCodec.equalsOne(o["v"])) return null
        val stand = o["stand"]
        if (LicenseCodec.falsy(stand) || LicenseCodec.isoDate(LicenseCodec.text(stand)) == null) return null
        @Suppress("UNCHECKED_CAST")
        val ids = o["ids"] as? List<Any?> ?: return null
        // Duplicate ids collapse into one entry. The raw token is kept with the data.
        return BlocklistData(LicenseCodec.text(stand), ids.map { LicenseCodec.text(it) }.toSet(), token)
    }

    /** NEU nur wenn der Stand strikt neuer ist (ISO-Strings sortieren wie Datumsangaben). */
    fun decide(stored: BlocklistData?, incoming: BlocklistData?): SaveResult = when {
        incoming == null -> SaveResult.INVALID
        // An equal stand counts as OLD, so fetching the same list again never replaces the stored
        // one.
        stored != null && stored.stand >= incoming.stand -> SaveResult.OLD
        else -> SaveResult.NEW
    }
}
