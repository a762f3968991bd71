/*
 * Wraps cancelling one job's sending and removing it from the outbox as a no-argument callback
 * that runs inside the supplied coroutine scope.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailSender
import kotlinx.coroutines.CoroutineScope

/** Bricht die Sendung ab und entfernt den Auftrag aus der Outbox. */
internal class CancelAction(
    private val context: Context,
    private val job: MailJob,
    private val outbox: MailOutbox,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() = change(scope) {
        // Runs first, so the outbox entry is deleted only if cancel returns without throwing.
        MailSender.cancel(context, job.id)
        outbox.delete(job.id)
    }
}
