/*
 * Wraps returning one mail job to draft as a no-argument callback that runs the work in the
 * supplied coroutine scope.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailSender
import kotlinx.coroutines.CoroutineScope

/** Holt den Auftrag in den Entwurf zurück. */
internal class BackToDraftAction(
    private val context: Context,
    private val outbox: MailOutbox,
    private val job: MailJob,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * Returns at once, and the backToDraft call runs later inside the launched coroutine.
     */
    override fun invoke() = change(scope) { MailSender.backToDraft(context, outbox, job) }
}
