package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Speichert den Paketnamen der Mail-App. */
internal fun MutablePreferences.setMailApp(packageName: String) {
    set(MailPrefs.MAIL_APP, packageName)
}
