package com.obbelia.frittenfax

import android.app.Application
import android.content.res.Configuration
import com.obbelia.frittenfax.companion.CompanionSync
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.send.OutboxScheduler
import com.obbelia.frittenfax.work.RouterVpn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * Anwendungsklasse: wendet App-Sprache und Thema beim Start an, die Sprache
 * zusätzlich nach jeder Konfigurationsänderung.
 */
class FrittenFaxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Language is applied first because the notification channels below are adapted to the app
        // language.
        AppLanguage.applyToApplication(this)
        AppTheme.apply(this)
        // Kanäle an die App-Sprache anpassen - best effort.
        runCatching { AppLanguage.updateChannels(this) }
        // Staffelung (free|plus|trial) einlesen.
        com.obbelia.frittenfax.license.Editions.init(this)
        // Eigene PC-Fax-Zeilen einlesen.
        com.obbelia.frittenfax.companion.PcFaxes.init(this)
        // Jede Empfängeränderung plant einen Abgleich mit dem gekoppelten Gerät.
        watchRecipients()
        // Postausgang anstoßen, sobald das Router-VPN läuft.
        watchVpn()
        // Postausgang im Hintergrund aufräumen; Fehler werden ignoriert.
        Thread { runCatching { MailOutbox(this).cleanup() } }.start()
    }

    private fun watchRecipients() {
        // Nothing cancels this scope, so the collector lasts as long as the process.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            com.obbelia.frittenfax.data.RecipientStore.changes
                // Den ersten Wert überspringen, nur spätere Änderungen zählen.
                .drop(1)
                .collect {
                    // Während eines laufenden Abgleichs nichts neu planen.
                    if (CompanionSync.syncing) return@collect
                    // Nur nach abgeschlossener Erstkopplung planen; ein Fehler zählt als nein.
                    val synced = runCatching {
                        CompanionSync.firstDone(this@FrittenFaxApp)
                    }.getOrDefault(false)
                    if (!synced) return@collect
                    // Abgleich bald einplanen.
                    CompanionSync.scheduleSoon(this@FrittenFaxApp)
                }
        }
    }

    /**
     * Beobachtet den Status des Router-VPN und stößt den Postausgang an, sobald es läuft.
     */
    private fun watchVpn() {
        RouterVpn.watch(this)
        // Nothing cancels this scope either, so watching lasts for the whole process.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // Mapping to the running flag and dropping repeats makes onVpnUp run once per switch
            // to running, not on every status update while the VPN stays up.
            RouterVpn.status.map { it.running }.distinctUntilChanged().collect { running ->
                if (running) {
                    // A failure here is swallowed so that this collector keeps running and still
                    // reacts to later switches to running.
                    runCatching { OutboxScheduler.onVpnUp(this@FrittenFaxApp) }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sprache nach einer Konfigurationsänderung erneut anwenden.
        AppLanguage.applyToApplication(this)
    }
}
