/*
 * Signs the user out on this device. logout hangs up any call, cancels scheduled work, stops the
 * call monitor and fax receive services, and removes notifications. It then clears settings and
 * credentials on the calling thread. Last, it deletes caches, pending sends, profiles, local faxes
 * and mail data on the IO dispatcher. Work and services are stopped before any stored data is
 * removed.
 */
package com.obbelia.frittenfax.data

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.companion.PcFaxes
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailPrefs
import com.obbelia.frittenfax.mail.MailSender
import com.obbelia.frittenfax.mail.MailStore
import com.obbelia.frittenfax.phone.PhoneManager
import com.obbelia.frittenfax.phone.PhoneSettings
import com.obbelia.frittenfax.send.OutboxScheduler
import com.obbelia.frittenfax.work.CallMonitorService
import com.obbelia.frittenfax.work.FaxReceiveService
import com.obbelia.frittenfax.work.FaxWorkScheduler
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Geräteweiter Logout: beendet laufende Dienste und geplante Arbeit und
 * löscht alle lokal gespeicherten Daten der App.
 */
object Session {

    /**
     * Suspending because the file and store cleanup switches to Dispatchers.IO, so callers need a
     * coroutine; the steps before that run on the caller's dispatcher.
     */
    suspend fun logout(context: Context) {
        // Uses the application context so services, schedulers and stores are addressed through
        // the app context rather than a possibly short-lived activity.
        val app = context.applicationContext

        // Laufendes Gespräch beenden.
        PhoneManager.hangup()

        // Servicedienste und geplante Jobs.
        FaxWorkScheduler.cancel(app)
        // stopService is a no-op that returns false when the service is not running, so logout
        // works whether or not the services were started.
        app.stopService(Intent(app, CallMonitorService::class.java))
        app.stopService(Intent(app, FaxReceiveService::class.java))
        OutboxScheduler.cancelAll(app)

        // Offene Benachrichtigungen entfernen.
        NotificationManagerCompat.from(app).cancelAll()

        // Einstellungen, Zugangsdaten und Zustand.
        PhoneSettings(app).clear()
        SipFaxSettings(app).clear()
        Companion.forget(app)
        CredentialStore(app).clear()
        BoxPinStore(app).clear()
        FaxState(app).clear()
        FaxSettings(app).clear()

        // Lokale Datenbestände und Dateien.
        withContext(Dispatchers.IO) {
            // Caches.
            FaxCache.clear(app)
            FaxThumbs.clear(app)
            FaxText.clear(app)
            FollowUps.clear(app)
            BoxStatusStore.clear()
            // deleteRecursively returns false on partial failure and that result is ignored here;
            // a missing directory is not an error.
            File(app.cacheDir, "draft").deleteRecursively()
            File(app.cacheDir, "faxtiff").deleteRecursively()
            File(app.cacheDir, "preview").deleteRecursively()

            // Ausstehende Sendungen.
            Outbox(app).clear()
            EcmMemory.of(app).clear()
            BoxSentCopies.clear(app)
            SenderProfiles.clear(app)
            RecipientStore(app).clear()
            // Absenderbild auf dem Deckblatt.
            CoverLogo.delete(app)
            LocalFaxes.clear(app)
            PcFaxes.clear(app)
            // Mailkonten, Mail-Einstellungen und ausstehende Mails.
            MailStore(app).clear()
            MailPrefs(app).clear()
            // Scheduled mail sending is cancelled before the mail outbox is cleared.
            MailSender.cancelAll(app)
            MailOutbox(app).clear()
        }
    }
}
