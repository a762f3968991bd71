/*
 * Receives taps on notification action buttons and applies each action to stored state off the
 * main thread: marking faxes seen in FaxState and the widget, pulling a waiting outbox job's next
 * attempt forward, requeuing a job, or completing or postponing a follow-up. onReceive keeps the
 * broadcast alive with goAsync and finishes it only after handle returns or throws. Apart from
 * MARK_ALL_SEEN, branches end by cancelling the tapped notification by the id carried in the
 * intent.
 */
package com.obbelia.frittenfax.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.obbelia.frittenfax.data.FaxState
import com.obbelia.frittenfax.data.FollowUps
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.send.OutboxControl
import com.obbelia.frittenfax.send.OutboxScheduler
import com.obbelia.frittenfax.widget.FaxWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles taps on notification action buttons.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // goAsync lets the work outlive onReceive; the finally block ensures finish runs even if
        // handle throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                handle(appContext, intent)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun handle(context: Context, intent: Intent) {
        val nm = NotificationManagerCompat.from(context)
        // A missing extra gives 0, so cancel would target notification id 0.
        val notificationId = intent.getIntExtra("notification", 0)
        // A null action returns at once, and an unrecognized action matches no branch, so nothing
        // happens.
        when (intent.action ?: return) {
            "com.obbelia.frittenfax.action.MARK_SEEN" -> {
                intent.getStringExtra("fax")?.let { faxName ->
                    FaxState(context).markSeen(faxName)
                    FaxWidget.markSeen(context, faxName)
                }
                nm.cancel(notificationId)
                // Drop the summary notification if nothing else is left beside it.
                FaxNotifier.cancelSummaryIfAlone(context)
            }
            "com.obbelia.frittenfax.action.MARK_ALL_SEEN" -> {
                val faxState = FaxState(context)
                // A missing array is treated as empty, so no fax is marked.
                for (faxName in intent.getStringArrayExtra("faxes").orEmpty()) {
                    faxState.markSeen(faxName)
                    FaxWidget.markSeen(context, faxName)
                }
                FaxNotifier.cancelAll(context)
                FaxWidget.refresh(context)
            }
            "com.obbelia.frittenfax.action.RETRY_NOW" -> {
                // Without a job id the branch returns early and the notification stays shown.
                val jobId = intent.getStringExtra("job") ?: return
                val outbox = Outbox(context)
                val job = outbox.get(jobId)
                // Only a WAITING job is rescheduled; setting nextAttemptAt to now makes it due at
                // once, and kick prompts the scheduler. A missing job or other state just
                // dismisses the notification.
                if (job?.state == JobState.WAITING) {
                    outbox.update(jobId) { it.copy(nextAttemptAt = System.currentTimeMillis()) }
                    OutboxScheduler.kick(context)
                }
                nm.cancel(notificationId)
            }
            "com.obbelia.frittenfax.action.RESEND" -> {
                val jobId = intent.getStringExtra("job") ?: return
                // A job not found in the outbox is not requeued, but the notification is still
                // cancelled.
                Outbox(context).get(jobId)?.let { OutboxControl.requeue(context, it) }
                nm.cancel(notificationId)
            }
            "com.obbelia.frittenfax.action.FOLLOWUP_DONE" -> {
                intent.getStringExtra("fax")?.let {
                    FollowUps.done(context, it)
                }
                nm.cancel(notificationId)
            }
            "com.obbelia.frittenfax.action.FOLLOWUP_TOMORROW" -> {
                val faxName = intent.getStringExtra("fax") ?: return
                // If no follow-up is stored for this fax, nothing is rescheduled.
                FollowUps.load(context)[faxName]?.let { f ->
                    FollowUps.set(context, f.copy(remindAt = NotificationActions.tomorrowAt8()))
                }
                nm.cancel(notificationId)
            }
        }
    }
}
