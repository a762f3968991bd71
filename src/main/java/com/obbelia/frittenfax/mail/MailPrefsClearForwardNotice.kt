/*
 * Removes only the forward-notice key and leaves every other mail preference as it is.
 */
package com.obbelia.frittenfax.mail

import androidx.datastore.preferences.core.MutablePreferences

/** Löscht den Weiterleitungs-Hinweis. */
internal fun MutablePreferences.clearForwardNotice() {
    remove(MailPrefs.FORWARD_NOTICE)
}
