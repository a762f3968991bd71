/*
 * Robolectric tests check whether MonitorScheduler.sync and ReceiveScheduler.sync start or stop
 * CallMonitorService and FaxReceiveService, based on the saved settings, the saved credentials and
 * the current edition. They also check that clicks on ReceiveTileService switch reception. The
 * stores and the edition flow live outside each test instance, so every test writes its own state
 * first and reset clears all of it afterwards. Results come from the shadow application's queues
 * of started and stopped service intents, which outcome reads after each sync or click.
 */
package com.obbelia.frittenfax.work

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxConfig
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.widget.ReceiveTileService
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start or stop of the call monitor and of SIP reception, by settings, account and edition; the tile. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SchedulersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow records started activities and services, so the tests can see what a sync or a
     * click asked for without any service actually running.
     */
    private val app = shadowOf(context as Application)

    @After fun reset() {
        // The edition flow is static and outlives the test instance, so it is put back to a
        // default EditionState to keep Pro from leaking into the next test.
        editionState().value = EditionState()
        runBlocking {
            CredentialStore(context).clear()
            FaxSettings(context).clear()
            SipFaxSettings(context).clear()
        }
    }

    /**
     * The saved box credentials are kept, and only the monitor setting changes between the first
     * two checks.
     */
    @Test fun monitorRunsOnlyWithSettingAndBox() {
        runBlocking { CredentialStore(context).save(FritzCredentials("127.0.0.1", "fritz1234", "geheim")) }
        assertEquals("stopped", monitor(enabled = false, pro = true))
        assertEquals("started", monitor(enabled = true, pro = true))
        // With the credentials from AccountMode.sipOnlyCredentials in place of the box, the
        // monitor must stop even though both the setting and Pro are on.
        runBlocking { CredentialStore(context).save(AccountMode.sipOnlyCredentials()) }
        assertEquals("stopped", monitor(enabled = true, pro = true))
    }

    /**
     * The SIP transport and a config with receive on are fixed, so only the edition decides the
     * first two outcomes, and the third turns receive off under Pro.
     */
    @Test fun receptionRunsOnlyForCompleteSipSettingsWithEdition() {
        val sip = SipFaxSettings(context)
        runBlocking {
            sip.setTransport(FaxTransport.SIP)
            sip.save(SipFaxConfig(server = "127.0.0.1", user = "fax", receive = true, receiveMobile = true))
        }
        assertEquals("stopped", receive(pro = false))
        assertEquals("started", receive(pro = true))
        runBlocking { sip.save(SipFaxConfig(server = "127.0.0.1", user = "fax", receive = false, receiveMobile = true)) }
        assertEquals("stopped", receive(pro = true))
    }

    /**
     * The SIP config starts with receive off, so any start seen later comes from the tile click
     * and not from the settings.
     */
    @Test fun tileSwitchesReceptionOnAndOffOnlyWithEdition() {
        runBlocking {
            CredentialStore(context).save(FritzCredentials("127.0.0.1", "fritz1234", "geheim"))
            FaxSettings(context).save(FaxSettingsData(callingNumber = "0305551"))
            SipFaxSettings(context).setTransport(FaxTransport.SIP)
            SipFaxSettings(context).save(SipFaxConfig(server = "127.0.0.1", user = "fax", receive = false, receiveMobile = true))
        }
        val tile = Robolectric.buildService(ReceiveTileService::class.java).create().get()
        edition(pro = false)
        tile.onClick()
        // Without the edition, the click opens the settings screen and neither starts nor stops
        // reception.
        assertEquals(MainActivity.ACTION_OPEN_SETTINGS, app.nextStartedActivity?.action)
        assertEquals("none", outcome(FaxReceiveService::class.java))
        edition(pro = true)
        tile.onClick()
        assertEquals("started", outcome(FaxReceiveService::class.java))
        // The fax settings' receive switch shows what the tile switched.
        assertEquals(true, runBlocking { FaxSettings(context).load().receiveEnabled })
        tile.onClick()
        assertEquals("stopped", outcome(FaxReceiveService::class.java))
    }

    private fun monitor(enabled: Boolean, pro: Boolean): String {
        // Only monitorEnabled is set, and every other FaxSettingsData field keeps its default.
        runBlocking { FaxSettings(context).save(FaxSettingsData(monitorEnabled = enabled)) }
        edition(pro)
        MonitorScheduler.sync(context)
        return outcome(CallMonitorService::class.java)
    }

    private fun receive(pro: Boolean): String {
        edition(pro)
        ReceiveScheduler.sync(context)
        return outcome(FaxReceiveService::class.java)
    }

    /**
     * The started entry wins. If the next started intent names the service, the result is
     * "started" even when a stop for it is also queued. If neither entry names it, the result is
     * "none", even when another service sits in a queue.
     */
    private fun outcome(service: Class<*>): String {
        val started = app.nextStartedService
        val stopped = app.nextStoppedService
        return when {
            started?.component?.className == service.name -> "started"
            stopped?.component?.className == service.name -> "stopped"
            else -> "none"
        }
    }

    /** Sets the edition as the store's Pro purchase would (tests only). */
    private fun edition(pro: Boolean) {
        // Only storePro varies here: the licence is empty, and legacy, ad-free and demo are all
        // off.
        editionState().value =
            Editions.compute(LicenseInfo(), legacy = false, storeAdFree = false, storePro = pro, demo = false, today = LocalDate.now())
    }

    /**
     * The generic type of the flow is erased at run time, so the cast cannot be checked. get(null)
     * reads the field as static.
     */
    @Suppress("UNCHECKED_CAST")
    private fun editionState(): MutableStateFlow<EditionState> =
        Editions::class.java.getDeclaredField("mutable").apply { isAccessible = true }.get(null) as MutableStateFlow<EditionState>
}
