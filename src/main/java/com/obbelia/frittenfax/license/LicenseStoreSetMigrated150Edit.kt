package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Marks the 1.5.0 migration as done.
 */
    internal suspend fun setMigrated150Edit(prefs: MutablePreferences) {
        // This only ever sets true; nothing here resets the flag.
        prefs[LicenseStore.MIGRATED_150] = true
    }
