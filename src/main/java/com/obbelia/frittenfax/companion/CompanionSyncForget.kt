package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

/** "PC vergessen": dieser Abgleich beginnt danach von vorn. */
fun forgetCompanionSync(prefs: MutablePreferences) {
    listOf(
        CompanionSync.SYNC_SINCE, CompanionSync.SYNC_PUSHED,
        CompanionSync.SYNC_LAST
    ).forEach { prefs.remove(it) }
    // SYNC_DONE is removed as well, so all four sync keys are cleared.
    prefs.remove(CompanionSync.SYNC_DONE)
}
