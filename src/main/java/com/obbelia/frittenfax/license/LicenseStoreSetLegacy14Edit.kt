/*
 * Writes one boolean key into a mutable preferences object passed in by the caller.
 */
package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the legacy 1.4 flag.
 */
    internal suspend fun setLegacy14Edit(prefs: MutablePreferences, value: Boolean) {
        // Replaces any earlier value, and false is stored rather than removing the key.
        prefs[LicenseStore.LEGACY_14] = value
    }
