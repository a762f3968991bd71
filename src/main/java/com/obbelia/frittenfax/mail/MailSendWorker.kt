package com.obbelia.frittenfax.mail

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.errorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Sendet einen Auftrag aus dem Postausgang über den eingerichteten Mailserver.
 * Läuft als Vordergrund-Arbeit (Foreground-Dienst `dataSync` ab Android 10).
 * `doWork()` übernimmt den Auftrag immer über [MailOutbox.beginSending], das
 * auch die Versuchsnummer erhält.
 */
class MailSendWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = MailNotifier.sending(applicationContext)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(MailNotifier.FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(MailNotifier.FOREGROUND_ID, notification)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val outbox = MailOutbox(ctx)
        // A missing id fails immediately and is never retried.
        val id = inputData.getString(KEY_ID) ?: return@withContext Result.failure()
        // null: der Auftrag ist nicht zu versenden; diesen Auftrag nicht anfassen.
        val job = outbox.beginSending(id, runAttemptCount + 1) ?: return@withContext Result.success()
        MailLive.changed()

        try {
            val delivered = try {
                deliver(ctx, outbox, job)
            } catch (ex: CancellationException) {
                // Rethrown unchanged so a cancellation is never recorded as a send error.
                throw ex
            } catch (ex: Exception) {
                val unconfirmed = ex is SmtpException && ex.unconfirmed
                // An unconfirmed SMTP failure is never requeued as a cancellation, even once the
                // worker is stopped. It always goes through the error handling below.
                if (!isActive && !unconfirmed) {
                    // Abgebrochen: wie ein Abbruch behandeln, der Auftrag geht
                    // zurück in die Warteschlange.
                    throw CancellationException("Versand gestoppt")
                }
                val errorMessage = errorText(ctx, ex)
                // VORSICHT: runAttemptCount = 0 beim erstmaligen Auflisten, danach 1, 2, 3 …
                // Man will erst NACH sechs Versuchen (5 Wiederholungen) hart fehlschlagen.
                val retry = ex is SmtpException && ex.isTemporary() &&
                    (runAttemptCount + 1) < MAX_ATTEMPTS
                // The job was removed meanwhile, so there is nothing to store or notify.
                val failed = outbox.load(id) ?: return@withContext Result.success()
                val terminal = outbox.saveExisting(
                    failed.copy(
                        state = if (retry) MailState.QUEUED else MailState.FAILED,
                        error = errorMessage,
                    ),
                )
                // Notify only on a final failure that was actually saved.
                if (!retry && terminal != null) {
                    MailNotifier.result(ctx, terminal, success = false)
                }
                return@withContext if (retry) Result.retry() else Result.success()
            }
            // Gegen Abbruch geschützt: Erfolg vermerken, Anhangdateien entfernen
            // (best effort), Empfänger merken und das Ergebnis melden.
            withContext(NonCancellable) {
                val kept = outbox.load(id)
                val sentCopy = kept?.let {
                    outbox.saveExisting(
                        it.copy(
                            state = MailState.SENT,
                            sent = System.currentTimeMillis(),
                            error = "",
                        ),
                    )
                }
                // If removing files fails or yields null, the saved SENT copy is reported instead.
                val terminal = sentCopy?.let { j ->
                    runCatching { outbox.removeFiles(j) }.getOrNull() ?: j
                }
                // Zugestellte Empfänger merken (best effort)
                runCatching { MailPrefs(ctx).remember(delivered) }
                terminal?.let { MailNotifier.result(ctx, it, success = true) }
            }
            Result.success()
        } catch (ex: CancellationException) {
            // Abbruch: den Auftrag zurück in die Warteschlange stellen
            // (best effort, gegen Abbruch geschützt), dann weiterwerfen.
            withContext(NonCancellable) {
                // A failure here is swallowed so the original cancellation still propagates.
                runCatching { outbox.backToQueue(id) }
            }
            throw ex
        } finally {
            // Fortschrittsanzeige dieses Auftrags entfernen.
            MailLive.progress.update { it - id }
            MailLive.changed()
        }
    }

    /** Der eigentliche Zustellvorgang. Wirft bei Fehlern; Aufrufer wertet aus. */
    private suspend fun deliver(ctx: Context, outbox: MailOutbox, job: MailJob): List<MailAddress> {
        // Anhangdateien müssen noch da sein.
        job.attachments.firstOrNull { !outbox.file(job, it).exists() }?.let { gone ->
            throw SmtpException(R.string.mail_err_file_missing, listOf(gone.name),
                "Anhang fehlt: ${gone.name}")
        }
        val store = MailStore(ctx)
        val cfg = store.load()
        if (!cfg.canSend) {
            throw SmtpException(R.string.mail_err_not_set_up, message = "Mailserver ist nicht eingerichtet.")
        }
        // Nachricht bauen und zustellen.
        val message = MailSender.buildMessage(ctx, job, cfg, outbox)
        // At least 1 so the progress division below never divides by zero.
        val total = MimeWriter.estimateSize(message).coerceAtLeast(1L)
        val smtp = SmtpClient(cfg)
        val usedHost = coroutineScope {
            // Wächter: wird der Versand abgebrochen, bricht er die laufende
            // SMTP-Verbindung ab.
            val watcher = launch {
                try {
                    // awaitCancellation never returns, so abort runs only through finally. That
                    // happens on outer cancellation and also after a normal send, via the cancel
                    // below.
                    awaitCancellation()
                } finally {
                    smtp.abort()
                }
            }
            try {
                smtp.send(message) { sent ->
                    MailLive.progress.update { m ->
                        m + (job.id to (sent.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            } finally {
                // Without this cancel, coroutineScope would wait forever for the watcher.
                watcher.cancel()
            }
        }
        // Hat der Versand einen anderen Host benutzt, diesen merken
        // (best effort, gegen Abbruch geschützt).
        if (usedHost != cfg.host) {
            withContext(NonCancellable) {
                runCatching { store.updateHost(usedHost) }
            }
        }
        // Only to and cc recipients are returned and later remembered.
        return message.to + message.cc
    }

    companion object {
        const val KEY_ID = "id"
        const val MAX_ATTEMPTS = 6 // erstmaliges Auflisten + 5 Wiederholungen
    }
}
