/*
 * Removes the template by its id from the prefs store, then refreshes the list state from the
 * store.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailPrefs
import com.obbelia.frittenfax.mail.MailTemplate

suspend fun deleteTemplate(
    prefsStore: MailPrefs,
    template: MailTemplate,
    templatesState: MutableState<List<MailTemplate>>,
) {
    prefsStore.removeTemplate(template.id)
    templatesState.value = prefsStore.templates()
}
