package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Speichert sämtliche Mail-Einstellungen (getrimmte Texte, Flags, ausgewählte App). */
internal fun MutablePreferences.savePreferences(m: MailPreferences) {
    set(MailPrefs.SENDER_NAME, m.senderName.trim())
    set(MailPrefs.SIGNATURE, m.signature.trimEnd())
    set(MailPrefs.NOTICE_DEFAULT, m.noticeByDefault)
    set(MailPrefs.NOTICE_TEXT, m.noticeText.trim())
    set(MailPrefs.COPY_SELF, m.copyToSelf)
    set(MailPrefs.REPLY_TO, m.replyTo.trim())
    set(MailPrefs.USE_APP, m.useMailApp)
    set(MailPrefs.MAIL_APP, m.mailApp)
}
