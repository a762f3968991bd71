/*
 * Turns off the use-mail-app preference by storing false.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailPrefs

internal suspend fun disableMailApp(prefs: MailPrefs) {
  prefs.setUseMailApp(false)
}
