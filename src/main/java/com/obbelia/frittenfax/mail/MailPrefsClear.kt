/*
 * Removes the listed mail preference keys from the mutable preferences: text and JSON entries
 * first, then the boolean flags, then the forward notice.
 */
package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Setzt alle Mail-Einstellungen auf Werkszustand zurück. */
internal fun MutablePreferences.clearPreferences() {
    listOf(
        MailPrefs.SENDER_NAME, MailPrefs.SIGNATURE, MailPrefs.NOTICE_TEXT,
        MailPrefs.REPLY_TO, MailPrefs.MAIL_APP, MailPrefs.TEMPLATES,
        MailPrefs.RECENTS, MailPrefs.FORWARD_LOG
    ).forEach { remove(it) }
    listOf(MailPrefs.NOTICE_DEFAULT, MailPrefs.COPY_SELF, MailPrefs.USE_APP, MailPrefs.HINT_DONE)
        .forEach { remove(it) }
    // Also removed alone by clearForwardNotice.
    remove(MailPrefs.FORWARD_NOTICE)
}
