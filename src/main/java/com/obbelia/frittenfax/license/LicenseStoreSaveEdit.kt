package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores [pure] as the license text.
 */
    internal suspend fun saveEdit(prefs: MutablePreferences, pure: String) {
        // This overwrites any earlier text and does no checking of its own.
        prefs[LicenseStore.TEXT] = pure
    }
