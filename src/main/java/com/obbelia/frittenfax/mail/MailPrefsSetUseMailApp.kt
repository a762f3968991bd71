package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Speichert, ob eine Mail-App verwendet wird. */
internal fun MutablePreferences.setUseMailApp(on: Boolean) {
    set(MailPrefs.USE_APP, on)
}
