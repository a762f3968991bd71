package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailJob

/** Öffnet den Auftrag über seine ID. */
internal class OpenJobAction(
    private val onOpen: (String) -> Unit,
    private val job: MailJob,
) : () -> Unit {
    /**
     * Only the job ID reaches onOpen, never the job object.
     */
    override fun invoke() = onOpen(job.id)
}
