/*
 * Connects the mail code to the app. It supplies the notification icon and an intent that reopens
 * the launcher activity on the mail outbox. It also decides, from the app lock settings, whether
 * notifications must hide the sender, and has a small composable that shows the stored forward
 * error.
 */
package com.obbelia.frittenfax.mail

import android.content.Context
import android.content.Intent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.security.AppLock
import kotlinx.coroutines.runBlocking

/** Verbindungen des Mail-Teils zum Rest der App. */
object MailGlue {

    val NOTIFICATION_ICON: Int = R.drawable.ic_launcher

    /** Extra der Start-Activity: [OPEN_OUTBOX] öffnet den Mail-Postausgang. */
    const val EXTRA_OPEN = "open"
    const val OPEN_OUTBOX = "mail_outbox"

    /** Die App-Sperre verlangt, Absender in Benachrichtigungen zu verbergen. */
    fun hidesSender(context: Context): Boolean =
        runCatching { runBlocking { AppLock.load(context) }.hideSender }.getOrDefault(false)

    /**
     * Falls back to an intent limited to this package when there is no launch intent. NEW_TASK
     * allows starting from a non-activity context, and CLEAR_TOP returns to an existing instance
     * of the activity.
     */
    fun openOutboxIntent(context: Context): Intent =
        (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent().setPackage(context.packageName))
            .putExtra(EXTRA_OPEN, OPEN_OUTBOX)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** Zeigt unter der Weiterleitungsadresse den letzten Weiterleitungsfehler, wenn es einen gibt. */
    @Composable
    fun ForwardHint() {
        val context = LocalContext.current
        var notice by remember { mutableStateOf("") }
        // Loads the notice once, when the composable enters composition. A notice saved later is
        // not picked up until it is composed again.
        LaunchedEffect(Unit) { notice = MailPrefs(context).forwardNotice() }
        if (notice.isNotBlank()) {
            Text(notice, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
