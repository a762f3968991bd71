/*
 * Saves the job's subject and body as a template under the entered name, then reloads the template
 * list state.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailPrefs
import com.obbelia.frittenfax.mail.MailTemplate

suspend fun addTemplateAndReload(
    prefsStore: MailPrefs,
    job: MailJob,
    name: MutableState<String>,
    customTemplates: MutableState<List<MailTemplate>>
) {
    prefsStore.addTemplate(name.value, job.subject, job.body)
    // Read only after addTemplate has returned.
    customTemplates.value = prefsStore.templates()
}
