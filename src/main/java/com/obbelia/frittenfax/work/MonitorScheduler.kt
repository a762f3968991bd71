package com.obbelia.frittenfax.work

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fax.AccountMode
import kotlinx.coroutines.runBlocking

/** Startet oder beendet den Anrufmonitor ([CallMonitorService]) nach den Faxeinstellungen. */
object MonitorScheduler {
    fun sync(context: Context) {
        val app = context.applicationContext
        val intent = Intent(app, CallMonitorService::class.java)
        if (runBlocking { wanted(app) }) ContextCompat.startForegroundService(app, intent) else app.stopService(intent)
    }

    // Der Monitor braucht eine echte Box: nicht im SIP-Betrieb ohne Box und nicht in der Demo.
    private suspend fun wanted(context: Context): Boolean {
        val credentials = CredentialStore(context).load() ?: return false
        return FaxSettings(context).load().monitorEnabled &&
            !AccountMode.isSipOnly(credentials) && !DemoMode.isDemo(credentials)
    }
}
