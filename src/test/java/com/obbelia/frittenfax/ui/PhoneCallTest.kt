/*
 * Drives MainActivity from its start for outgoing calls. The box server serves a two-entry call
 * list from files written in start. The Calls screen lists those entries, and tapping a row's call
 * button places the call through the SIP account that phoneAccount saves. One test follows a call
 * from ringing through connected to hang-up and then a busy call. The other two check that a
 * missing microphone permission, or missing phone settings, stop a call before it starts.
 * PhoneManager is reached without an instance, so stop ends and dismisses any call and clears both
 * stores before the next test.
 */
package com.obbelia.frittenfax.ui

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.phone.CallPhase
import com.obbelia.frittenfax.phone.PhoneManager
import com.obbelia.frittenfax.phone.PhoneSettings
import com.obbelia.frittenfax.phone.PhoneSettingsData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fritzbox.FritzBox
import stubs.sip.SipStandIn
import java.io.File
import java.net.InetAddress
import kotlin.random.Random

/** Phone calls from the app's start: numbers of the box's call list called over the SIP stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneCallTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val address = InetAddress.getByName("127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}")
    private lateinit var box: FritzBox
    /**
     * The echo and busy sets hold the call list's two numbers with 0049 in place of the leading 0.
     * The account 620 with its password is the one that phoneAccount gives the app.
     */
    private val sip = SipStandIn(mapOf("620" to "geheim"), echo = setOf("0049301234567"), busy = setOf("0049307654321"))
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        AppLanguage.set(context, "de")
        // The same user and password are saved as the app's credentials at the end of start.
        File(folder.root, "box.properties").writeText("user=fritz1234\npassword=geheim\n")
        // Id 2, the echo number, comes before Id 1, the busy number. callRow(0) and callRow(1)
        // rely on the Calls screen showing the entries in that order.
        File(folder.root, "calllist.xml").writeText(
            "<root><Call><Id>2</Id><Type>2</Type><Caller>0301234567</Caller><Name>Echo Berger</Name><Device>Telefon</Device>" +
                "<Date>17.12.26 09:12</Date><Duration>0:01</Duration></Call>" +
                "<Call><Id>1</Id><Type>1</Type><Caller>0307654321</Caller><Name>Maria Besetzt</Name><Device>Telefon</Device>" +
                "<Date>16.12.26 11:05</Date><Duration>0:00</Duration></Call></root>",
        )
        box = FritzBox(folder.root, address).start(fax = false)
        // address was built from a numeric literal, so hostAddress is its dotted form and the !!
        // cannot fail here.
        runBlocking { CredentialStore(context).save(FritzCredentials(address.hostAddress!!, "fritz1234", "geheim")) }
    }

    /**
     * The activity closes first, then any call is hung up. The loop waits up to 5 s, checking
     * every 20 ms, for PhoneManager.busy to clear before dismiss. After that time it goes on
     * without failing.
     */
    @After fun stop() {
        scenario?.close()
        PhoneManager.hangup()
        val until = System.currentTimeMillis() + 5_000
        while (PhoneManager.busy && System.currentTimeMillis() < until) Thread.sleep(20)
        PhoneManager.dismiss()
        box.close()
        sip.close()
        runBlocking {
            CredentialStore(context).clear()
            PhoneSettings(context).clear()
        }
    }

    private fun phoneAccount() = runBlocking {
        PhoneSettings(context).save(PhoneSettingsData(sipServer = "127.0.0.1:${sip.port}", sipUser = "620", sipPassword = "geheim"))
    }

    private fun text(id: Int) = context.getString(id)

    /**
     * Matches substrings, so text inside a longer string counts. It returns once any node shows
     * the text and fails after ms milliseconds, 15 s by default.
     */
    private fun waitFor(text: String, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the Calls screen and taps ☎ in row [row] of the box's call list. */
    private fun callRow(row: Int) {
        // The credentials load off the main thread; Home follows.
        waitFor(text(R.string.calls_title))
        compose.onNodeWithText(text(R.string.calls_title)).performClick()
        // Waiting for the second entry's name makes sure both rows are shown before the call
        // buttons are indexed.
        waitFor("Maria Besetzt")
        // row indexes the call buttons in screen order, and an index past the last button throws.
        compose.onAllNodesWithText(text(R.string.calls_call))[row].performClick()
    }

    @Test fun aNumberFromTheCallsScreenRingsConnectsAndHangsUpWithItsDuration_aBusyOneEndsWithItsReason() {
        phoneAccount()
        // With RECORD_AUDIO granted, the call starts without asking for permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        callRow(0)
        waitFor(text(R.string.phone_ringing))
        compose.onNodeWithText("Echo Berger").assertExists()
        waitFor(text(R.string.phone_active))
        // The duration counts up once connected (a slow run may show 0:02 first).
        compose.waitUntil(15_000) {
            // The regex needs a last digit from 1 to 9, so a shown 0:00 does not end the wait. The
            // duration has counted at least one second.
            compose.onAllNodesWithText("0:0", substring = true).fetchSemanticsNodes()
                .any { n -> n.config[SemanticsProperties.Text].any { it.text.matches(Regex("0:0[1-9]")) } }
        }
        // Media flows both ways: the echo sends back what the app sends.
        assertTrue(sip.echoedPackets.get() > 0)
        // The hang-up button has no text and is found by its content description.
        compose.onNodeWithContentDescription(text(R.string.phone_hangup)).performClick()
        waitFor(text(R.string.phone_end_hangup))
        // The end view still shows the call's duration, found by the substring "0:0".
        compose.onNodeWithText("0:0", substring = true).assertExists()
        compose.onNodeWithText(text(R.string.close)).performClick()

        // The second row dials the busy number. The call ends with phone_end_busy and the state's
        // code is 486, SIP's Busy Here.
        callRow(1)
        waitFor(text(R.string.phone_end_busy))
        assertEquals(486, PhoneManager.state.value!!.code)
    }

    @Test fun aCallWithoutMicrophonePermissionAsksForIt() {
        phoneAccount()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        callRow(0)
        // waitForIdle lets the tap's permission request reach the activity before the shadow is
        // read.
        compose.waitForIdle()
        scenario!!.onActivity { a ->
            assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(a).lastRequestedPermission.requestedPermissions)
        }
        // No call state exists, so nothing was dialled while the permission was missing.
        assertEquals(null, PhoneManager.state.value)
    }

    @Test fun aCallWithoutPhoneSettingsLeadsToThem() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        callRow(0)
        // Without phone settings the tap opens Settings, which shows the phone_settings_calling
        // text.
        waitFor(text(R.string.phone_settings_calling))
        compose.onNodeWithText(text(R.string.settings_title)).assertExists()
        // takeIf maps an ENDED phase to null. The check passes with no state or with an ended
        // call, and fails only for a call in any other phase.
        assertEquals(null, PhoneManager.state.value?.phase?.takeIf { it != CallPhase.ENDED })
    }
}
