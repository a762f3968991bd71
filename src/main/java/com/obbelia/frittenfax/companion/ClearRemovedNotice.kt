/*
 * Deletes the REMOVED_BY_PC entry from a preferences edit, leaving other keys.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearRemovedNotice(prefs: MutablePreferences) {
    prefs.remove(Companion.REMOVED_BY_PC)
}
