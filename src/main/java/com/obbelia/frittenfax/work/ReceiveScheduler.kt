package com.obbelia.frittenfax.work

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.Feature
import kotlinx.coroutines.runBlocking

/** Startet oder beendet den SIP-Faxempfang ([FaxReceiveService]) nach Einstellungen und Edition. */
object ReceiveScheduler {
    fun sync(context: Context) {
        val app = context.applicationContext
        val intent = Intent(app, FaxReceiveService::class.java)
        if (runBlocking { wanted(app) }) ContextCompat.startForegroundService(app, intent) else app.stopService(intent)
    }

    private suspend fun wanted(context: Context): Boolean {
        val store = SipFaxSettings(context)
        val config = store.load()
        val sip = store.transport() == FaxTransport.SIP || AccountMode.isSipOnly(CredentialStore(context).load())
        // Ohne die Freigabe für mobile Daten nur im WLAN (oder VPN).
        return sip && config.complete && config.receive && Editions.allows(Feature.EMPFANG) &&
            (config.receiveMobile || context.isOnWifiOrVpn())
    }
}
