package com.obbelia.frittenfax.send

/**
 * Wann ein gescheiterter Versand erneut versucht wird. Codes: CAPI-Gründe 0x33xx (T.30 der Box)
 * und 0x34xx (Abbau mit Ursache nach Q.850 + 0x3480), T.30-Ergebnisse der Fax-Engine, SIP-Antworten.
 */
object RetryPolicy {
    /** Anrufe, die beim nächsten Mal nicht anders ausgehen: Nummer falsch, abgewiesen. */
    private val PERMANENT_CAPI = setOf(0x3481, 0x3483, 0x3495, 0x3496, 0x349C)
    /** T.30: Gegenstellen, die nicht zueinander passen. */
    private val INCOMPATIBLE_T30 = setOf(8, 9, 10, 11, 12, 17, 19)
    /** T.30: Fehler der Fehlerkorrektur (ECM) in Phase D und ihr T5-Ablauf. */
    private val ECM_T30 = setOf(16, 22, 23)
    /** Eine Gegenstelle, die kein Fax ist, wird nur so oft zusätzlich versucht. */
    private const val NO_FAX_RETRIES = 1

    /**
     * Lohnt ein neuer Versuch? Nicht, wenn schon Seiten durchgingen (sie kämen doppelt an),
     * und nicht bei dauerhaften Gründen.
     */
    fun isRetryable(isSipOutcome: Boolean, sipPermanent: Boolean, capiReason: Int, sentPages: Int, t30Result: Int): Boolean = when {
        sentPages > 0 -> false
        isSipOutcome -> !sipPermanent
        capiReason in PERMANENT_CAPI -> false
        else -> t30Result !in INCOMPATIBLE_T30
    }

    fun isNoFax(t30Result: Int): Boolean = t30Result in 1..3

    fun isEcmError(t30Result: Int): Boolean = t30Result in ECM_T30

    /** SIP: besetzt, keine Antwort, nicht erreichbar, Zeitablauf; nicht Anmeldung, Nummer, Codec. */
    fun isSipRetryable(code: Int): Boolean = code == 0 || code in setOf(408, 480, 486, 487, 500, 503, 504, 600)

    /** Ohne ECM erneut versuchen: ECM war an, es gab einen ECM-Fehler, noch keine Seite ging durch. */
    fun ecmFallback(ecmActive: Boolean, ecmError: Boolean, pages: Int, alreadyOff: Boolean): Boolean =
        ecmActive && ecmError && pages == 0 && !alreadyOff

    fun shouldRetry(retryable: Boolean, noFax: Boolean, attempts: Int, maxAttempts: Int, noFaxRetries: Int): Boolean =
        retryable && attempts < maxAttempts && (!noFax || noFaxRetries < NO_FAX_RETRIES)

    fun nextAttemptAt(now: Long, delayMinutes: Int): Long = now + delayMinutes * 60_000L
}
