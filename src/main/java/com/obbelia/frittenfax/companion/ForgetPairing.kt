/*
 * Removes from a preferences edit every key that writePairing sets, plus STATUS and
 * LICENSE_OFFERED; DEVICE_ID and REMOVED_BY_PC are kept.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun forgetPairing(prefs: MutablePreferences) {
    listOf(Companion.PC_ID, Companion.PC_NAME, Companion.HOST, Companion.IPS, Companion.STATUS, Companion.LICENSE_OFFERED)
        .forEach(prefs::remove)
    prefs.remove(Companion.PORT)
    prefs.remove(Companion.PAIRED_AT)
    prefs.remove(Companion.LAST_SEEN)
}
