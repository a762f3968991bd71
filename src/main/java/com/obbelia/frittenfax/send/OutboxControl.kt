package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import java.util.concurrent.ConcurrentHashMap

/** Verbindet die Oberfläche mit dem laufenden Versand: abbrechen und erneut einreihen. */
object OutboxControl {
    private val running = ConcurrentHashMap<String, FaxSender>()

    fun register(id: String, sender: FaxSender) {
        running[id] = sender
    }

    fun unregister(id: String) {
        running.remove(id)
    }

    /**
     * Bricht einen Auftrag ab: ein laufender Versand wird gestoppt (der Worker trägt das Ende ein),
     * ein wartender gleich als abgebrochen markiert.
     */
    fun cancel(context: Context, id: String) {
        running[id]?.let {
            Thread { it.cancel() }.start()
            return
        }
        Outbox(context).update(id) {
            if (it.state.isFinished() || it.state == JobState.SENDING) it
            else it.copy(state = JobState.CANCELLED, finishedAt = System.currentTimeMillis(), message = JobTexts.of(R.string.call_cancelled))
        }
    }

    /** Stellt einen fertigen Auftrag mit frischen Versuchen wieder in die Warteschlange. */
    fun requeue(context: Context, job: FaxJob) {
        val now = System.currentTimeMillis()
        Outbox(context).update(job.id) {
            it.copy(
                state = JobState.WAITING, attempts = 0, noFaxRetries = 0, message = "",
                nextAttemptAt = now, finishedAt = 0,
            )
        } ?: return
        OutboxScheduler.kick(context)
    }
}
