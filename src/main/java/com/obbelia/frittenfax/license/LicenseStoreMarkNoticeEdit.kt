package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Adds [tag] to the set of notices already shown, starting from an empty
 * set when none is stored yet.
 */
    internal suspend fun markNoticeEdit(prefs: MutablePreferences, tag: String) {
        // The set is replaced by a new one; adding a tag already present leaves it unchanged.
        prefs[LicenseStore.NOTICES] = (prefs[LicenseStore.NOTICES] ?: emptySet()) + tag
    }
