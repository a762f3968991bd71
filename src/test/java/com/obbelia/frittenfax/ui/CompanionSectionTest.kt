/*
 * Drives the app's companion section from MainActivity against a CompanionPc served on a loopback
 * port, with a TemporaryFolder as its data folder. start stores box credentials, clears any
 * pairing, fixes the language, launches the activity and opens the settings entry, so every test
 * begins unpaired on that screen. Each test then pairs either through the UI (pairWith) or
 * directly through Companion.pair, and checks the result both on screen and on the PC's side
 * (deviceNames). Edition overrides and managed restrictions are process-wide, so stop and the
 * finally blocks reset them for the tests that follow.
 */
package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.companion.PairOffer
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.SenderProfiles
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.host.AnyThreadToast
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.license.ManagedConfig
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.companion.CompanionPc

/** The companion section from the app's start: pairing by address and code (a wrong code refused), the PC's state, unpairing. */
@RunWith(RobolectricTestRunner::class)
// The rule resumes the section's coroutines on the IO thread, where the toasts need AnyThreadToast.
@Config(application = Application::class, shadows = [AnyThreadToast::class])
class CompanionSectionTest {
    /**
     * Created empty, so it drives whatever the ActivityScenario launches rather than setting
     * content itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Supplies the PC's data folder, and in the third test a second folder for another PC.
     */
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set anew in start for each test and closed in stop.
     */
    private lateinit var pc: CompanionPc
    /**
     * Nullable so stop can still run if start failed before the launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Credentials and the forgotten pairing are written before the launch, so the activity starts
     * from that state.
     */
    @Before fun start() {
        pc = CompanionPc(folder.root)
        // Initialised before MainActivity launches, so WorkManager calls made by the app reach the
        // test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        runBlocking {
            CredentialStore(context).save(FritzCredentials("127.0.0.1", "fritz1234", "geheim"))
            // Drops any pairing left over from an earlier test, so the section starts unpaired.
            Companion.forget(context)
        }
        // Set before the launch, so the screen starts in German.
        AppLanguage.set(context, "de")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The first screen composes asynchronously; clicking before the text exists would find no
        // node.
        waitFor(context.getString(R.string.settings_title))
        compose.onNodeWithText(context.getString(R.string.settings_title)).performClick()
    }

    /**
     * Editions is used as an object, so an override made in a test would otherwise stay for the
     * next test.
     */
    @After fun stop() {
        Editions.override(EditionState())
        scenario?.close()
        pc.close()
        runBlocking {
            Companion.forget(context)
            CredentialStore(context).clear()
        }
    }

    /**
     * Polls for up to 20 s until some node contains text. Substring matching lets formatted
     * strings match inside longer texts. The rule throws if the time runs out.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the code entry, types the PC's loopback address with its port and the given code, then
     * presses pair.
     */
    private fun pairWith(code: String) {
        compose.onNodeWithText(context.getString(R.string.companion_code_title)).performScrollTo().performClick()
        // companion_code_title labels both the entry button and the code field, so
        // hasSetTextAction narrows the match to the editable field.
        fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(context.getString(label)))
        field(R.string.companion_code_address).performTextInput("127.0.0.1:${pc.port}")
        field(R.string.companion_code_title).performTextInput(code)
        compose.onNodeWithText(context.getString(R.string.companion_pair_button)).performClick()
    }

    /**
     * A wrong code is refused first. The real code then pairs, the PC records this device's name,
     * and forgetting removes it on both sides.
     */
    @Test fun pairsByAddressAndCodeShowsThePcAndUnpairs() {
        val code = pc.newCode()
        // Any code other than the one pc.newCode() returned must end in the companion_err_code
        // message.
        pairWith("AAAA-BBBB-CCCC-DDDD")
        waitFor(context.getString(R.string.companion_err_code))
        compose.onNodeWithText(context.getString(R.string.about_done)).performClick()

        pairWith(code)
        val device = runBlocking { Companion.deviceName(context) }
        waitFor(context.getString(R.string.companion_paired_done, pc.name, device))
        compose.onNodeWithText(context.getString(R.string.about_done)).performClick()
        // After the dialog closes, the section shows the paired PC, and then its ready state.
        waitFor(context.getString(R.string.companion_paired_with, pc.name))
        waitFor(context.getString(R.string.companion_state_ready))
        assertEquals(listOf(device), pc.deviceNames())

        // The first forget opens a confirmation whose button carries the same text. onLast picks
        // that later node.
        compose.onNodeWithText(context.getString(R.string.companion_forget)).performScrollTo().performClick()
        compose.onAllNodesWithText(context.getString(R.string.companion_forget)).onLast().performClick()
        waitFor(context.getString(R.string.companion_hint))
        // The unpairing reaches the PC asynchronously, so its device list is polled rather than
        // checked once.
        compose.waitUntil(15_000) { pc.deviceNames().isEmpty() }
    }

    @Test fun thePcsSettingsAndProfilesAreTakenIntoTheApp() {
        // Cleared so that the ident number and header asserted at the end can only come from the
        // PC.
        runBlocking { FaxSettings(context).clear() }
        // The PC's extras come with the companion feature: Pro, as the store's purchase gives it (tests only).
        Editions.override(Editions.compute(LicenseInfo(), false, false, true, false, LocalDate.now()))
        pairWith(pc.newCode())
        // about_done marks the dialog that confirms the pairing.
        waitFor(context.getString(R.string.about_done))
        compose.onNodeWithText(context.getString(R.string.about_done)).performClick()
        compose.onNodeWithText(context.getString(R.string.pc_settings_fetch_action)).performScrollTo().performClick()
        waitFor(context.getString(R.string.pc_settings_title))
        // The save button is waited for until it is enabled, not just shown, so the click below is
        // not lost on a disabled button.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText(context.getString(R.string.pc_settings_save)) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasText(context.getString(R.string.pc_settings_save)) and hasClickAction()).performClick()
        // ShadowToast records toasts raised on the IO thread through the AnyThreadToast shadow
        // from @Config.
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == context.getString(R.string.pc_settings_done) }
        assertEquals("+49 30 1234567" to "Muster GmbH", runBlocking { FaxSettings(context).load().let { it.identNumber to it.header } })
        assertEquals(listOf("Vertrieb"), SenderProfiles.list(context).map { it.name })
    }

    /**
     * The app is paired with pc, then a managed configuration offers another PC. The app must ask
     * before replacing the pairing, and other must not have been paired.
     */
    @Test fun aManagedOfferForAnotherPcAsksBeforeReplacingTheStoredPairing() {
        // Has its own folder so its state is kept apart from pc; closed in finally.
        val other = CompanionPc(folder.newFolder("other"))
        try {
            // Paired directly, without the UI, because this test is about the managed offer.
            runBlocking { Companion.pair(context, PairOffer.fromCode("127.0.0.1:${pc.port}", pc.newCode())) }
            waitFor(context.getString(R.string.companion_paired_with, pc.name))
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The administration's offer (Business, as the demo gives it) for another PC.
            Editions.override(Editions.compute(LicenseInfo(), false, false, false, true, LocalDate.now()))
            shadowOf(context.getSystemService(RestrictionsManager::class.java))
                .setApplicationRestrictions(Bundle().apply { putString("begleiter_qr", other.qr()) })
            ManagedConfig.values(context)
            // Announces the new restrictions the way the platform would when an administrator
            // changes them.
            context.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
            compose.onNodeWithText(context.getString(R.string.settings_title)).performClick()

            // The question names the PC that is already paired, not the one offered.
            waitFor(context.getString(R.string.companion_replace_q, pc.name))
            // An empty list shows the offer was not applied before the user answered.
            assertEquals(emptyList<String>(), other.deviceNames())
        } finally {
            // Restrictions are emptied and announced again, and the main looper is idled so the
            // broadcast is handled before the next test starts.
            shadowOf(context.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle())
            context.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
            shadowOf(Looper.getMainLooper()).idle()
            other.close()
        }
    }
}
