package com.obbelia.frittenfax.send

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import java.util.concurrent.TimeUnit

/**
 * Startet den [FaxOutboxWorker]: sofort ([kick]) oder zum nächsten fälligen Auftrag ([armTimer]).
 */
object OutboxScheduler {
    private const val WORK_NOW = "fax_outbox"
    private const val WORK_TIMER = "fax_outbox_timer"

    /** Neue Aufträge in der Warteschlange: gleich senden. */
    fun onJobsAdded(context: Context) = kick(context)

    /** Das Router-VPN steht: wartende Aufträge können jetzt durch. */
    fun onVpnUp(context: Context) = kick(context)

    /** Zugriff aufs lokale Netz erlaubt: auf diese Erlaubnis wartende PC-Aufträge sind sofort fällig. */
    fun onLocalNetworkAllowed(context: Context) {
        Outbox(context).wakeWaiting(JobTexts.of(R.string.send_pc_waiting_permission))
        kick(context)
    }

    /** Den Worker sofort laufen lassen; läuft er gerade, folgt ein weiterer Lauf danach. */
    fun kick(context: Context) {
        val request = OneTimeWorkRequestBuilder<FaxOutboxWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Wecker für den nächsten Lauf: nach [delayMs], sonst zum frühesten wartenden Auftrag.
     * Ohne wartenden Auftrag wird ein gestellter Wecker gelöscht.
     */
    fun armTimer(context: Context, delayMs: Long? = null) {
        val wm = WorkManager.getInstance(context)
        val delay = delayMs ?: Outbox(context).all()
            .filter { it.state == JobState.WAITING }
            .minOfOrNull { it.nextAttemptAt }
            ?.let { (it - System.currentTimeMillis()).coerceAtLeast(0) }
        if (delay == null) {
            wm.cancelUniqueWork(WORK_TIMER)
            return
        }
        val request = OneTimeWorkRequestBuilder<FaxOutboxWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        wm.enqueueUniqueWork(WORK_TIMER, ExistingWorkPolicy.REPLACE, request)
    }

    /** Abmelden: kein Lauf und kein Wecker mehr. */
    fun cancelAll(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(WORK_NOW)
        wm.cancelUniqueWork(WORK_TIMER)
    }
}
