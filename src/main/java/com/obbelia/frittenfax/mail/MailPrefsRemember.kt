package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Speichert [arr] als zuletzt verwendete Einträge. */
internal fun MutablePreferences.rememberRecents(arr: org.json.JSONArray) {
    set(MailPrefs.RECENTS, arr.toString())
}
