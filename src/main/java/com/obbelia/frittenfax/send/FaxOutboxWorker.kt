/*
 * Works through the fax outbox as a background job, sending each due job one after another and
 * recording how it ended. doWork first tidies the queue and checks that credentials or a PC job
 * exist and that Wi-Fi or VPN is available. It then hands each due job to runJob. runJob counts
 * the attempt, picks a FaxSender, runs it on the IO dispatcher and maps its SendResult to a final
 * state, a delayed retry or an ECM fallback. finish and writeReport store the final state and an
 * optional report PDF. Every job change goes through Outbox.update, so each step sees the state
 * the previous one wrote.
 */
package com.obbelia.frittenfax.send

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.companion.CompanionFaxSender
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.EcmMemory
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.demo.DemoFaxSender
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.ui.recipientLabel
import com.obbelia.frittenfax.widget.Shortcuts
import com.obbelia.frittenfax.work.isOnWifiOrVpn
import com.obbelia.frittenfax.work.SendNotifier
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Arbeitet die fälligen Aufträge der Warteschlange nacheinander ab, meldet das Ergebnis und
 * schreibt bei Bedarf einen Sendebericht. Läuft nur mit gespeichertem Zugang oder wenn ein
 * PC-Auftrag ansteht.
 */
class FaxOutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val appContext = applicationContext
        val outbox = Outbox(appContext)
        // Tidying runs before the credential check, so interrupted and old jobs are handled even
        // when nothing can be sent.
        outbox.recoverInterrupted()
        outbox.purgeOld()

        val credentials = CredentialStore(appContext).load()
        // Ohne Zugang gibt es nur etwas zu tun, wenn ein PC-Auftrag ansteht.
        if (credentials == null && outbox.nextDue(Long.MAX_VALUE) { it.viaPc } == null) {
            return Result.success()
        }
        val settings = FaxSettings(appContext).load()

        // Ohne WLAN/VPN gar nicht erst anfangen: Aufträge bleiben stehen, der Wecker kommt später wieder.
        if (!appContext.isOnWifiOrVpn()) {
            OutboxScheduler.armTimer(appContext, RETRY_WITHOUT_WIFI_MS)
            return Result.success()
        }

        // Vordergrunddienst erst, wenn der erste fällige Auftrag feststeht.
        var foreground = false
        while (true) {
            // Non-PC jobs are only picked while credentials exist, which is what the credentials!!
            // in runJob relies on. The loop ends once nothing is due at the current time.
            val job = outbox.nextDue(System.currentTimeMillis()) { credentials != null || it.viaPc } ?: break
            // Scheitert der Start als Vordergrunddienst, wird der Auftrag trotzdem gesendet.
            if (!foreground) foreground = tryForeground(job, appContext.getString(R.string.call_preparing))
            runJob(job, credentials, job.settingsFor(settings), outbox, foreground)
        }
        // Rearmed only after the queue is drained; the no-Wi-Fi path above uses a fixed
        // five-minute delay instead.
        OutboxScheduler.armTimer(appContext)
        return Result.success()
    }

    /**
     * CancellationException is rethrown so that stopping the worker still propagates. Any other
     * failure only reports false.
     */
    private suspend fun tryForeground(job: FaxJob, text: String): Boolean = try {
        setForeground(foregroundInfo(SendNotifier.progress(applicationContext, job, text)))
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }

    private suspend fun runJob(
        job: FaxJob,
        credentials: FritzCredentials?,
        settings: FaxSettingsData,
        outbox: Outbox,
        foreground: Boolean,
    ) {
        val context = applicationContext
        // Versuch zählen, bevor irgendetwas schiefgehen kann.
        val current = outbox.update(job.id) {
            it.copy(
                state = JobState.SENDING,
                attempts = it.attempts + 1,
                message = JobTexts.of(R.string.call_preparing),
                lastAttemptAt = System.currentTimeMillis(),
            )
        } ?: return

        val file = File(Outbox.pdfDir(context), current.pdfName)
        // A PC job without a PDF name may run without a local file; any other job with a missing
        // file fails at once.
        if (!file.isFile && (!current.viaPc || current.pdfName.isNotEmpty())) {
            finish(outbox, current, settings, JobState.FAILED, JobTexts.of(R.string.send_pdf_missing))
            return
        }

        val countryCode = settings.countryCode
        val memory = EcmMemory.of(context)
        val ecmKey = EcmMemory.key(current.displayNumber, countryCode)
        // ECM für diesen Lauf abschalten: per Auftrag gewünscht oder für diese Nummer gemerkt.
        val withoutEcm = settings.ecmEnabled && (current.ecmOff || memory.contains(ecmKey))
        // Sender wählen: Demo, PC-Begleiter, SIP oder der Standard-Sender.
        val sender: FaxSender? = when {
            // The demo check comes first, so a PC job under a demo login never reaches the PC
            // companion.
            current.viaPc && credentials != null && DemoMode.isDemo(credentials) -> DemoFaxSender()
            current.viaPc -> CompanionFaxSender(context, current)
            else -> sipSender(context, credentials, if (withoutEcm) settings.copy(ecmEnabled = false) else settings)
        }
        // sipSender returns null when SIP is not used, and the standard sender is then built with
        // the same ECM-adjusted settings.
        val fax = sender ?: SenderProvider.factory(
            context, credentials!!, if (withoutEcm) settings.copy(ecmEnabled = false) else settings,
        )
        // The registration is removed in the finally block below, whatever the outcome.
        OutboxControl.register(job.id, fax)

        // Starting at 0 makes the first progress callback always update the notification.
        var lastProgress = 0L

        val result = try {
            coroutineScope {
                val call = async(Dispatchers.IO) {
                    fax.send(current.number, file) { text ->
                        outbox.update(job.id) { it.copy(message = text) }
                        val now = System.currentTimeMillis()
                        // Vordergrund-Meldung der App maximal ~1×/Sekunde aktualisieren.
                        if (foreground && now - lastProgress > 1_000) {
                            lastProgress = now
                            // A failing notification update must not abort the send, so its errors
                            // are swallowed.
                            runCatching {
                                setForegroundAsync(
                                    foregroundInfo(
                                        SendNotifier.progress(
                                            context, current, JobTexts.render(context, text), JobTexts.sentPages(text),
                                        ),
                                    ),
                                )
                            }
                        }
                    }
                }
                try {
                    call.await()
                } catch (e: CancellationException) {
                    // Abbruch: Sender stoppen und sein Ende abwarten, ohne selbst abgebrochen zu werden.
                    fax.cancel()
                    withContext(NonCancellable) { runCatching { call.join() } }
                    throw e
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failure whose text is encoded from the error, so it is
            // handled like a failed send below.
            SendResult.Failed(JobTexts.encode(JobTexts.fromError(context, e)), false)
        } finally {
            OutboxControl.unregister(job.id)
        }

        when (result) {
            is SendResult.Sent -> {
                // Ging ein Auftrag ohne ECM durch, obwohl ECM eingeschaltet ist, wird das für diese Nummer gemerkt.
                val ecmConfirmed = current.ecmOff && settings.ecmEnabled && ecmKey != null
                if (ecmConfirmed) memory.add(ecmKey!!)
                val entry = JobTexts.of(if (ecmConfirmed) R.string.send_result_sent_without_ecm else R.string.send_result_sent)
                // If the job vanished during finish, current is used for the notification.
                val finished = finish(outbox, current, settings, JobState.SENT, entry, result.pages, result.info) ?: current
                SendNotifier.result(context, finished, context.getString(R.string.notif_sent_title, recipientLabel(current)),
                    context.getString(R.string.notif_sent_title_generic),
                    context.resources.getQuantityString(R.plurals.notif_sent_text, result.pages, current.displayNumber, result.pages), true)
                // Shortcut refresh errors are ignored, so they cannot affect the recorded result.
                runCatching { Shortcuts.update(context) }
            }
            SendResult.Cancelled ->
                finish(outbox, current, settings, JobState.CANCELLED, JobTexts.of(R.string.call_cancelled))
            is SendResult.Failed -> when {
                // PC nicht erreichbar: später erneut, ohne diesen Versuch zu zählen.
                result.waitForPc -> {
                    val at = System.currentTimeMillis() + RETRY_WITHOUT_WIFI_MS
                    outbox.update(job.id) {
                        // Undoes the increment from the start of runJob. For example, attempts 2
                        // became 3 and returns to 2, and coerceAtLeast keeps it from going below
                        // 0.
                        it.copy(state = JobState.WAITING, attempts = (it.attempts - 1).coerceAtLeast(0),
                            nextAttemptAt = at, message = result.reason)
                    }
                }
                // ECM-Fehler: bald erneut ohne ECM, mit einem zusätzlichen Versuch.
                RetryPolicy.ecmFallback(settings.ecmEnabled && !withoutEcm, result.ecmError, result.pages, current.ecmOff) -> {
                    val at = System.currentTimeMillis() + 15_000
                    outbox.update(job.id) {
                        withInfo(it, result.info).copy(
                            state = JobState.WAITING,
                            maxAttempts = it.maxAttempts + 1,
                            nextAttemptAt = at,
                            ecmOff = true,
                            message = JobTexts.of(R.string.send_retry_without_ecm, JobTexts.decode(result.reason), JobText.Time(at)),
                        )
                    }
                }
                // Erneuter Versuch nach der eingestellten Wartezeit.
                RetryPolicy.shouldRetry(result.retryable, result.noFax, current.attempts, current.maxAttempts, current.noFaxRetries) -> {
                    val retryAt = RetryPolicy.nextAttemptAt(System.currentTimeMillis(), settings.retryDelayMinutes)
                    val waiting = outbox.update(job.id) {
                        withInfo(it, result.info).copy(
                            state = JobState.WAITING,
                            nextAttemptAt = retryAt,
                            noFaxRetries = it.noFaxRetries + if (result.noFax) 1 else 0,
                            message = JobTexts.of(R.string.send_retry_later, JobTexts.decode(result.reason), JobText.Time(retryAt)),
                        )
                    }
                    // If the job was removed meanwhile, the notification falls back to current.
                    SendNotifier.waiting(context, waiting ?: current, retryAt, JobTexts.render(context, result.reason))
                }
                else -> {
                    // Endgültig fehlgeschlagen; bei ECM-Fehler nach gesendeten Seiten mit Hinweis.
                    val entry = JobTexts.of(
                        if (result.ecmError && result.pages > 0) R.string.send_result_failed_ecm_hint
                        else R.string.send_result_failed, JobTexts.decode(result.reason))
                    val finished = finish(outbox, current, settings, JobState.FAILED, entry, result.pages, result.info) ?: current
                    SendNotifier.result(context, finished, context.getString(R.string.notif_failed_title, recipientLabel(current)),
                        context.getString(R.string.notif_failed_title_generic),
                        context.getString(R.string.notif_failed_text, current.displayNumber, JobTexts.render(context, result.reason)), false)
                }
            }
        }
    }

    /** Verbindungsdaten des Anrufs auf den Auftrag übernehmen. */
    private fun withInfo(job: FaxJob, info: CallInfo) =
        job.copy(remoteIdent = info.remoteIdent, seconds = info.seconds, bitRate = info.bitRate, media = info.media)

    /** Der SIP-Sender, wenn SIP gewählt oder der einzige Weg ist — sonst null für den Standard-Sender. */
    private suspend fun sipSender(context: Context, credentials: FritzCredentials?, settings: FaxSettingsData): FaxSender? {
        if (credentials != null && DemoMode.isDemo(credentials)) return null // Demo-Zugang sendet nie über SIP
        // Without SIP-only mode, SIP is used only when the stored transport is SIP; otherwise null
        // selects the standard sender.
        val sipOnly = AccountMode.isSipOnly(credentials)
        val store = SipFaxSettings(context)
        if (!sipOnly && store.transport() != FaxTransport.SIP) return null
        // An incomplete configuration is treated like none.
        val configuration = store.load().takeUnless { !it.complete }
        if (configuration == null) {
            // Unvollständige SIP-Einrichtung: bei reinem SIP-Betrieb schlägt der Auftrag mit Hinweis fehl,
            // sonst gilt der Standard-Sender.
            return if (sipOnly) object : FaxSender {
                // This stand-alone sender never places a call, so the job goes through the normal
                // failure handling with the not-configured text.
                override fun send(number: String, pdf: File, onProgress: (String) -> Unit) =
                    SendResult.Failed(JobTexts.of(R.string.call_sip_not_configured), false)
            } else null
        }
        // Die Kopfzeile kommt aus den Fax-Einstellungen.
        return SipFaxSender(context, settings, configuration.copy(header = settings.header), store.password())
    }

    private fun finish(
        outbox: Outbox, job: FaxJob, settings: FaxSettingsData,
        state: JobState, message: String, pages: Int = 0, info: CallInfo = CallInfo(),
    ): FaxJob? {
        // Pages default to 0 and call info to empty, as for cancellations and missing PDFs.
        // Returns null when the job no longer exists.
        val done = outbox.update(job.id) {
            withInfo(it, info).copy(
                state = state,
                message = message,
                finishedAt = System.currentTimeMillis(),
                pages = pages,
            )
        } ?: return null
        // Bericht schreiben, außer ein PC-Auftrag hat schon einen.
        if (settings.reportEnabled && !(done.viaPc && done.reportName.isNotEmpty())) writeReport(outbox, done, settings)
        // Neu lesen: der Bericht kann den Auftrag geändert haben.
        return outbox.get(done.id) ?: done
    }

    /** Sendebericht als PDF neben dem Auftrag ablegen; Fehler dabei werden ignoriert. */
    private fun writeReport(outbox: Outbox, job: FaxJob, settings: FaxSettingsData) {
        val context = applicationContext
        // runCatching covers building the report and storing its name, so a failed report leaves
        // reportName unchanged and the job result intact.
        runCatching {
            // One report name per job id, so writing a report again for the same job targets the
            // same file.
            val name = "report_${job.id}.pdf"
            // Das gesendete PDF wird angehängt, sofern es noch vorhanden ist.
            val attached = File(Outbox.pdfDir(context), job.pdfName).takeIf { it.isFile }
            ReportBuilder.build(context, job, settings, attached, File(Outbox.pdfDir(context), name))
            outbox.update(job.id) { it.copy(reportName = name) }
        }
    }

    /** Vordergrund-Information mit passendem Dienst-Typ je SDK-Stand. */
    private fun foregroundInfo(notification: Notification): ForegroundInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Every call uses notification id 4711, so each progress update replaces the same
            // notification rather than adding one.
            ForegroundInfo(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(4711, notification)
        }

    /**
     * Builds the same notification without a job, showing the idle text, for when WorkManager asks
     * for foreground info before any job is running.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val context = applicationContext
        val progress = SendNotifier.progress(context, null, context.getString(R.string.send_progress_idle))
        return foregroundInfo(progress)
    }

    /**
     * Five minutes, i.e. 5 × 60 × 1000 = 300000 ms; it is used both for the Wi-Fi timer and for
     * waiting on the PC.
     */
    private companion object {
        /** Wartezeit, bevor ohne WLAN/VPN oder ohne erreichbaren Rechner erneut geprüft wird. */
        const val RETRY_WITHOUT_WIFI_MS = 5 * 60 * 1000L
    }
}
