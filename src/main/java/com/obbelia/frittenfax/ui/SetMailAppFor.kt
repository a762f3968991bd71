/*
 * Suspending wrapper that stores the chosen mail app in prefsStore.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailPrefs

suspend fun setMailAppFor(prefsStore: MailPrefs, app: String) {
    prefsStore.setMailApp(app)
}
