package com.obbelia.frittenfax.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FollowUp
import com.obbelia.frittenfax.data.RecipientBook
import com.obbelia.frittenfax.data.SenderNames
import com.obbelia.frittenfax.fax.FaxFileName
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.ui.formatFaxDate

/**
 * Benachrichtigungen über neu eingegangene Faxe (je Fax eine, gebündelt unter einer
 * Zusammenfassung) und über fällige Wiedervorlagen. Die Knöpfe bedient [NotificationActionReceiver].
 */
object FaxNotifier {
    private const val CHANNEL = "fax_new"
    private const val GROUP = "com.obbelia.frittenfax.NEW_FAXES"
    private const val SUMMARY_ID = 4711
    private const val RECEIVER = "com.obbelia.frittenfax.work.NotificationActionReceiver"

    fun ensureChannel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.fax_channel_new), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Meldet [fresh]; die Zusammenfassung bietet "Alle gesehen" für alle [unseen]. */
    fun notifyNew(context: Context, fresh: List<FaxFile>, unseen: List<String>) {
        if (!notificationsAllowed(context)) return
        ensureChannel(context)
        val names = SenderNames.load(context)
        for (fax in fresh) {
            val id = fax.name.hashCode()
            val number = FaxFileName.senderNumber(fax.name)
            val from = number?.let { RecipientBook.keyOf(it)?.let(names::get) ?: it }
                ?: context.getString(R.string.fax_notif_unknown)
            val builder = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.fax_notif_new, from))
                .setContentText(formatFaxDate(context, fax.modified))
                .setWhen(fax.modified)
                .setGroup(GROUP)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(openApp(context, 13))
                .addAction(0, context.getString(R.string.fax_action_seen), action(context, "MARK_SEEN", id) { putExtra("fax", fax.name) })
            notifySafely(context, id, builder.build())
        }
        val summary = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.resources.getQuantityString(R.plurals.companion_home_new, unseen.size, unseen.size))
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 13))
            .addAction(0, context.getString(R.string.fax_action_all_seen), action(context, "MARK_ALL_SEEN", SUMMARY_ID) { putExtra("faxes", unseen.toTypedArray()) })
        notifySafely(context, SUMMARY_ID, summary.build())
    }

    /** Fällige Wiedervorlage: "Erledigt" oder "Morgen" erneut erinnern. */
    fun notifyFollowUp(context: Context, followUp: FollowUp) {
        if (!notificationsAllowed(context)) return
        ensureChannel(context)
        val id = ("fu" + followUp.name).hashCode()
        val text = followUp.note.ifBlank { followUp.title.ifBlank { followUp.name } }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.fu_title))
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 13))
            .addAction(0, context.getString(R.string.fu_done), action(context, "FOLLOWUP_DONE", id) { putExtra("fax", followUp.name) })
            .addAction(0, context.getString(R.string.fu_tomorrow), action(context, "FOLLOWUP_TOMORROW", id) { putExtra("fax", followUp.name) })
        notifySafely(context, id, builder.build())
    }

    /** Nimmt die Zusammenfassung weg, wenn kein Fax mehr unter ihr steht. */
    fun cancelSummaryIfAlone(context: Context) {
        val active = context.getSystemService(NotificationManager::class.java)?.activeNotifications ?: return
        if (active.none { it.id != SUMMARY_ID && it.notification.group == GROUP }) {
            NotificationManagerCompat.from(context).cancel(SUMMARY_ID)
        }
    }

    /** Alle Meldungen neuer Faxe samt Zusammenfassung. */
    fun cancelAll(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        context.getSystemService(NotificationManager::class.java)?.activeNotifications
            ?.filter { it.notification.group == GROUP }
            ?.forEach { nm.cancel(it.id) }
        nm.cancel(SUMMARY_ID)
    }

    private fun action(context: Context, name: String, id: Int, extras: Intent.() -> Unit): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            (name + id).hashCode(),
            Intent()
                .setClassName(context.packageName, RECEIVER)
                .setAction("com.obbelia.frittenfax.action.$name")
                .putExtra("notification", id)
                .apply(extras),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
