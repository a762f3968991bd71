package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Drops the stored license text.
 */
    internal suspend fun removeEdit(prefs: MutablePreferences) {
        // If no text is stored, removing it leaves the preferences unchanged.
        prefs.remove(LicenseStore.TEXT)
    }
