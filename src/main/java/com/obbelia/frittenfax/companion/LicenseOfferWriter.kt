/*
 * Records the status's licenseId under LICENSE_OFFERED; writePairing and forgetPairing both clear
 * it again.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeLicenseOffer(prefs: MutablePreferences, status: CompanionStatus) {
    prefs[Companion.LICENSE_OFFERED] = status.licenseId
}
