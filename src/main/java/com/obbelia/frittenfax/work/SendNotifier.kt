package com.obbelia.frittenfax.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.ui.formatFaxDate
import com.obbelia.frittenfax.ui.recipientLabel

/**
 * Benachrichtigungen des Faxversands: die stille Lauf-Meldung des Vordergrunddienstes, das
 * Ergebnis (mit "Erneut senden" bei Fehlern) und der nächste Versuch (mit "Jetzt versuchen").
 */
object SendNotifier {
    private const val CHANNEL_PROGRESS = "fax_sending"
    private const val CHANNEL_RESULT = "fax_result"
    /** Per Name, damit die Meldungen nicht auf die übrigen Aktionen des Empfängers warten. */
    private const val RECEIVER = "com.obbelia.frittenfax.work.NotificationActionReceiver"

    private fun ensureChannels(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_PROGRESS, context.getString(R.string.send_channel_progress), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_RESULT, context.getString(R.string.send_channel_result), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Lauf-Meldung für den Vordergrunddienst; mit [sentPages] als Fortschritt über die Seiten des Auftrags. */
    fun progress(context: Context, job: FaxJob?, text: String, sentPages: Int? = null): Notification {
        ensureChannels(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(job?.let { context.getString(R.string.send_notif_sending, recipientLabel(it)) } ?: text)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(openApp(context, 12))
        if (job != null) builder.setContentText(text)
        val total = job?.pageCount ?: 0
        if (sentPages != null && total > 0) builder.setProgress(total, sentPages.coerceAtMost(total), false)
        else builder.setProgress(0, 0, true)
        return builder.build()
    }

    /**
     * Ergebnis eines Auftrags. [genericTitle] steht auf dem Sperrbildschirm statt des Titels mit
     * dem Empfänger. Ein Fehler bietet "Erneut senden".
     */
    fun result(context: Context, job: FaxJob, title: String, genericTitle: String, text: String, success: Boolean) {
        if (!notificationsAllowed(context)) return
        ensureChannels(context)
        val id = idOf(job)
        val publicVersion = NotificationCompat.Builder(context, CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(genericTitle)
            .build()
        val builder = NotificationCompat.Builder(context, CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 12))
        if (!success) builder.addAction(0, context.getString(R.string.job_resend), action(context, "RESEND", job, id))
        notifySafely(context, id, builder.build())
    }

    /** Der Auftrag wartet auf den nächsten Versuch um [at]; "Jetzt versuchen" zieht ihn vor. */
    fun waiting(context: Context, job: FaxJob, at: Long, reason: String) {
        if (!notificationsAllowed(context)) return
        ensureChannels(context)
        val id = idOf(job)
        val text = context.getString(R.string.send_notif_waiting_text, reason, formatFaxDate(context, at))
        val builder = NotificationCompat.Builder(context, CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.send_notif_waiting, recipientLabel(job)))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setSilent(true)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 12))
            .addAction(0, context.getString(R.string.job_retry), action(context, "RETRY_NOW", job, id))
        notifySafely(context, id, builder.build())
    }

    /** Eine Meldung je Auftrag: das Ergebnis ersetzt die Warte-Meldung. */
    private fun idOf(job: FaxJob) = job.id.hashCode()

    private fun action(context: Context, name: String, job: FaxJob, id: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            (name + job.id).hashCode(),
            Intent()
                .setClassName(context.packageName, RECEIVER)
                .setAction("com.obbelia.frittenfax.action.$name")
                .putExtra("job", job.id)
                .putExtra("notification", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
