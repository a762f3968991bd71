package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

/** Setzt den Abgleichs-Stand: SYNC_SINCE aus "now" der Antwort (sonst since),
 *  SYNC_PUSHED und SYNC_LAST auf now, SYNC_DONE auf true. */
fun syncContactsState(
    prefs: MutablePreferences,
    got: JSONObject, since: Long, now: Long
) {
    // The computer's "now" becomes the next since; if it is missing, the old since is kept.
    prefs[CompanionSync.SYNC_SINCE] = got.optLong("now", since)
    prefs[CompanionSync.SYNC_PUSHED] = now
    prefs[CompanionSync.SYNC_DONE] = true
    prefs[CompanionSync.SYNC_LAST] = now
}
