/*
 * Builds and posts the notifications for mail sending: an ongoing progress notification, a per-job
 * result, and a single notice for failed forwarding. Every builder first calls ensureChannels, so
 * the two channels exist before anything is posted. result and forwardFailed return early when
 * allowed reports missing permission or disabled notifications, then post through notifySafely.
 * sending only returns its Notification for the caller to post. Every notification opens the
 * outbox through the shared PendingIntent from open.
 */
package com.obbelia.frittenfax.mail

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obbelia.frittenfax.R

/** MailNotifier.kt — Status-/Ergebnis-Benachrichtigungen für den Mailversand.
 *
 *  - [sending]: stilles Lauf-Icon für den Foreground-Service.
 *  - [result]: bei Erfolg über den stillen Kanal, bei Fehler über den
 *    Ergebnis-Kanal. */
object MailNotifier {

    /**
     * The quiet channel has low importance and carries the running notice and successful results;
     * the result channel has default importance and carries failures and forwarding errors.
     */
    private const val CHANNEL_QUIET = "mail_sending"
    private const val CHANNEL_RESULT = "mail_result"

    /** ID der Lauf-Foreground-Notification. */
    const val FOREGROUND_ID = 4713

    /** Feste ID der Weiterleitungs-Fehlermeldung, damit sie sich nicht stapelt. */
    private const val FORWARD_ID = 4714

    /**
     * Creating a channel whose ID already exists updates its name and description, so calling this
     * before every notification also applies the current string resources. Without a
     * NotificationManager nothing is created.
     */
    private fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_QUIET,
                context.getString(R.string.mail_channel_sending),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(R.string.mail_channel_sending_text)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RESULT,
                context.getString(R.string.mail_channel_result),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.mail_channel_result_text)
            }
        )
    }

    /** Benennt/beschreibt die Kanäle neu. Nur wenn schon ein Kanal
     *  existiert; vor dem ersten Senden passiert nichts. */
    fun updateChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Returns when neither channel exists, so renaming never creates channels before the first
        // send; one existing channel is enough to (re)create both.
        if (nm.getNotificationChannel(CHANNEL_QUIET) == null &&
            nm.getNotificationChannel(CHANNEL_RESULT) == null
        ) return
        ensureChannels(context)
    }

    /** Das stille Lauf-Icon für den Foreground-Service. */
    fun sending(context: Context): Notification {
        // No allowed check here, so the Notification is always built and returned.
        ensureChannels(context)
        return NotificationCompat.Builder(context, CHANNEL_QUIET)
            .setSmallIcon(MailGlue.NOTIFICATION_ICON)
            .setContentTitle(context.getString(R.string.mail_notif_sending))
            .setOngoing(true)
            .setSilent(true)
            .setProgress(0, 0, true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(open(context))
            .build()
    }

    /** Ergebnis einer Sendung. Erfolg: stiller Kanal, mit dem Empfänger-Label
     *  — außer bei versteckten Absendern, dann ohne Text. Fehler:
     *  Ergebnis-Kanal, mit dem Fehlertext (leer: Empfänger-Label) bzw.
     *  einem neutralen Text bei versteckten Absendern; Langtext für die
     *  ausgeklappte Ansicht. */
    fun result(context: Context, job: MailJob, success: Boolean) {
        // When blocked, nothing is posted and no channel is created.
        if (!allowed(context)) return
        ensureChannels(context)
        val hideSender = MailGlue.hidesSender(context)
        val title = context.getString(
            if (success) R.string.mail_notif_sent else R.string.mail_notif_failed
        )
        // Cases: success with hidden sender gives "", so no text or big style is set below;
        // failure with a blank error falls back to the recipient label.
        val text: String = when {
            success && hideSender -> ""
            success -> context.getString(
                R.string.mail_notif_sent_text,
                job.recipientLabel
            )
            hideSender -> context.getString(R.string.mail_notif_failed_hidden)
            else -> job.error.ifBlank { job.recipientLabel }
        }
        val builder = NotificationCompat.Builder(
            context,
            if (success) CHANNEL_QUIET else CHANNEL_RESULT
        )
            .setSmallIcon(MailGlue.NOTIFICATION_ICON)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setContentIntent(open(context))
        if (text.isNotEmpty()) {
            builder.setContentText(text)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }
        // The ID comes from the job ID's hash, so a second result for the same job replaces the
        // first rather than adding a notification.
        notifySafely(context, job.id.hashCode(), builder.build())
    }

    /** Hinweis, dass [count] Weiterleitungen fehlgeschlagen sind, mit dem
     *  Fehlertext [error]. */
    fun forwardFailed(context: Context, count: Int, error: String) {
        if (!allowed(context)) return
        ensureChannels(context)
        // count appears twice: first to pick the plural form, then as a format argument before
        // error.
        val text = context.resources.getQuantityString(
            R.plurals.mail_forward_failed_text,
            count,
            count,
            error
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_RESULT)
            .setSmallIcon(MailGlue.NOTIFICATION_ICON)
            .setContentTitle(context.getString(R.string.mail_forward_failed_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(open(context))
        // The fixed ID makes a new forwarding failure replace the previous one.
        notifySafely(context, FORWARD_ID, builder.build())
    }

    /** Den Weiterleitungs-Fehlerhinweis entfernen. */
    fun clearForwardFailure(context: Context) {
        // Any exception from cancelling is swallowed.
        runCatching { NotificationManagerCompat.from(context).cancel(FORWARD_ID) }
    }

    /**
     * Fixed request code 11 with FLAG_UPDATE_CURRENT means all notifications share one
     * PendingIntent, refreshed with the latest outbox intent on each call.
     */
    private fun open(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            11,
            MailGlue.openOutboxIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * A SecurityException drops the notification silently instead of failing the caller.
     */
    private fun notifySafely(context: Context, id: Int, notification: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS zwischen Prüfung und Aufruf entzogen.
        }
    }

    private fun allowed(context: Context): Boolean {
        // Before API 33 there is no runtime permission, so only the user's enabled setting
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
