/*
 * Hands the current job to the outbox as a draft; this call does not suspend.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox

fun saveCurrentDraft(outbox: MailOutbox, current: MailJob) {
    outbox.saveDraft(current)
}
