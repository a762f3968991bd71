/*
 * Checks CallMonitorService's line parsing directly, then runs the whole service against a local
 * box server and expects a call reported there as a notification on the monitor_calls channel.
 * setUp grants the notification permission and stores a calling number with monitoring on;
 * tearDown clears credentials and fax settings. await polls and idles the main looper, so work the
 * service posts there runs between checks.
 */
package com.obbelia.frittenfax.work

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import java.io.File
import java.net.InetAddress
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fritzbox.FritzBox

/** The call monitor: its lines, and a call from the box stand-in announced. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallMonitorTest {
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks the current context for the manager.
     */
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    @Before fun setUp() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { FaxSettings(context).save(FaxSettingsData(callingNumber = "0305551", monitorEnabled = true)) }
    }

    @After fun tearDown() {
        runBlocking {
            CredentialStore(context).clear()
            FaxSettings(context).clear()
        }
    }

    @Test fun onlyRingLinesAreCalls() {
        // Only RING lines yield a number, the fourth semicolon-separated field; CALL and
        // DISCONNECT lines yield null.
        assertEquals("030123456", CallMonitorService.ringingNumber("17.12.26 17:00:01;RING;0;030123456;5551;SIP0;"))
        assertNull(CallMonitorService.ringingNumber("17.12.26 17:00:01;CALL;1;10;5551;030123456;SIP0;"))
        assertNull(CallMonitorService.ringingNumber("17.12.26 17:00:09;DISCONNECT;0;8;"))
    }

    @Test fun callFromTheBoxIsAnnounced() {
        val address = InetAddress.getByName("127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}")
        // The box server reads its login from this file; the credentials saved below must match
        // it.
        File(folder.root, "box.properties").writeText("user=fritz1234\npassword=geheim\n")
        // use closes the box server when the block ends, on failure too.
        FritzBox(folder.root, address).start(fax = false).use { box ->
            runBlocking { CredentialStore(context).save(FritzCredentials(address.hostAddress!!, "fritz1234", "geheim")) }
            // startCommand(0, 1) passes no flags and start id 1.
            val service = Robolectric.buildService(CallMonitorService::class.java).create().startCommand(0, 1)
            try {
                // Waits until the service is the one listener on the box's call monitor, so the
                // call written next is not missed.
                await { box.calls.listeners == 1 }
                // Der Anruf kommt wie im Ordner der Box abgelegt.
                File(folder.root, "calls").mkdirs()
                File(folder.root, "calls/1").writeText("030123456 5551")
                await { title() == "Call from 030123456" }
            } finally {
                // Stops the service in finally, before use closes the box server.
                service.destroy()
            }
        }
    }

    /**
     * singleOrNull gives null for zero or several notifications, so a repeated announcement also
     * keeps await waiting.
     */
    private fun title(): String? =
        shadowOf(notifications).allNotifications
            .filter { it.channelId == "monitor_calls" }
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.singleOrNull()

    /**
     * Polls every 100 ms for up to 20 seconds and idles the main looper each round; check throws
     * once the deadline has passed.
     */
    private fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
