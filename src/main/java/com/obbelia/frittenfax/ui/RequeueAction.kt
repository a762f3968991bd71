/*
 * Wraps putting one mail job back into the send queue as a no-argument callback that runs the work
 * in the supplied coroutine scope.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailSender
import kotlinx.coroutines.CoroutineScope

/** Setzt den Auftrag erneut in die Warteschlange. */
internal class RequeueAction(
    private val context: Context,
    private val outbox: MailOutbox,
    private val job: MailJob,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * Returns right after launching, and a failure inside requeue surfaces in the coroutine rather
     * than to this caller.
     */
    override fun invoke() = change(scope) { MailSender.requeue(context, outbox, job) }
}
