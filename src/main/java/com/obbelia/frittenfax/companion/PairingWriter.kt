/*
 * Stores pairing details from the PairResult and its PairOffer, stamps PAIRED_AT and LAST_SEEN
 * with the same now, and clears STATUS, LICENSE_OFFERED and REMOVED_BY_PC so earlier values don't
 * linger.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writePairing(
    prefs: MutablePreferences,
    result: PairResult,
    offer: PairOffer,
    now: Long,
) {
    prefs[Companion.PC_ID] = result.pcId
    // A blank reported name, such as a single space, falls back to the offer's name.
    prefs[Companion.PC_NAME] = result.name.ifBlank { offer.name }
    prefs[Companion.HOST] = offer.host
    // Reported address first, then the offered ones; blanks and the "demo" placeholder are dropped.
    prefs[Companion.IPS] = (listOf(result.address) + offer.ips)
        .filter { it.isNotBlank() && it != "demo" }
        .distinct()
        .joinToString(",")
    prefs[Companion.PORT] = result.port
    prefs[Companion.PAIRED_AT] = now
    prefs[Companion.LAST_SEEN] = now
    prefs.remove(Companion.STATUS)
    prefs.remove(Companion.LICENSE_OFFERED)
    prefs.remove(Companion.REMOVED_BY_PC)
}
