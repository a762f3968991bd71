package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Markiert den Hinweis als erledigt. */
internal fun MutablePreferences.dismissHint() {
    set(MailPrefs.HINT_DONE, true)
}
