package com.obbelia.frittenfax.billing

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * Im Store gekaufte Freischaltungen ("werbefrei", Pro), gespeichert bei der Lizenz
 * ([com.obbelia.frittenfax.license.LicenseStore]); der Store-Zugang schreibt sie.
 */
class AdFreePrefs {
    companion object {
        val AD_FREE = booleanPreferencesKey("store_werbefrei")
        val PRO = booleanPreferencesKey("store_pro")

        fun adFreeOf(prefs: Preferences): Boolean = prefs[AD_FREE] == true

        fun proOf(prefs: Preferences): Boolean = prefs[PRO] == true
    }
}
