package com.obbelia.frittenfax.data

/**
 * Letzter bekannter [BoxStatus], prozessweit. Startet mit [BoxStatus.Unchecked].
 */
object BoxStatusStore {
    /**
     * Volatile so a status written on one thread is seen on others; a read followed by a write is
     * still not atomic.
     */
    @Volatile
    var last: BoxStatus = BoxStatus.Unchecked

    /** Max. Alter des letzten Ergebnisses, bevor ein neuer Check fällig ist. */
    const val MAX_AGE_MS = 10 * 60 * 1000L

    /**
     * Ob ein neuer Versuch nötig ist: ungeprüft ja, während eines laufenden Checks nein,
     * sonst wenn das letzte Ergebnis älter als [MAX_AGE_MS] ist.
     */
    fun needsCheck(now: Long): Boolean =
        when (val current = last) {
            BoxStatus.Unchecked -> true
            // A running check holds off new attempts, however long it has been running.
            BoxStatus.Checking -> false
            is BoxStatus.Connected -> now - current.checkedAt > MAX_AGE_MS
            is BoxStatus.Unreachable -> now - current.checkedAt > MAX_AGE_MS
        }

    /** Cache verwerfen. */
    fun clear() {
        last = BoxStatus.Unchecked
    }
}
