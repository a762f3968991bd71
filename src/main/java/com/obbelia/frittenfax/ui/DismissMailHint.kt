/*
 * Dismisses the hint through MailPrefs, then clears the shown flag once that suspending call
 * returns.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailPrefs

internal suspend fun dismissMailHint(mailPrefs: MailPrefs, mailHint: MutableState<Boolean>) {
    mailPrefs.dismissHint()
    mailHint.value = false
}
