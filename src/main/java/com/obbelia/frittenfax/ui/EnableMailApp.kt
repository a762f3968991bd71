/*
 * Turns on the use-mail-app preference by storing true.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailPrefs

internal suspend fun enableMailApp(prefs: MailPrefs) {
  prefs.setUseMailApp(true)
}
