/*
 * Opens MainActivity under Robolectric, goes to the Settings screen and checks these parts through
 * Compose semantics nodes: fax identity and ECM, licence key entry, test fax, the diagnostics
 * report, taking over the SIP fax account, and reception. Before each test, start() sets German,
 * stores box credentials, empties fax settings and the outbox, clears FileProvider's root cache
 * and installs a WorkManager whose executor drops every task, so queued faxes stay visible in
 * Outbox. openSettings launches the activity once per test and can open the screen again after
 * back navigation. switchBeside and below find nodes by vertical position, because rows and
 * sections carry no semantics of their own. Tests that change SIP, phone or edition state restore
 * it themselves, and stop() closes the activity and clears the credentials.
 */
package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxConfig
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.host.AnyThreadToast
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.phone.PhoneSettings
import com.obbelia.frittenfax.phone.PhoneSettingsData
import java.time.LocalDate
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Settings screen's fax settings and support sections, from the app's start. */
@RunWith(RobolectricTestRunner::class)
// The rule resumes the section's coroutines on the IO thread, where the toasts need AnyThreadToast.
@Config(application = Application::class, shadows = [AnyThreadToast::class])
class SettingsScreenTest {
    /**
     * createEmptyComposeRule launches nothing itself; it inspects whatever Compose content the
     * scenario started by openSettings shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Null until the first openSettings in a test, so a second openSettings after back navigation
     * reuses the running activity instead of launching another.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() = runBlocking {
        // The tests match the German UI texts literally, so the language must be set before any
        // activity starts.
        AppLanguage.set(context, "de")
        CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "geheim"))
        // Emptied so that a saved identity, test number or queued job from an earlier test cannot
        // satisfy this test's assertions.
        FaxSettings(context).clear()
        Outbox(context).clear()
        // FileProvider keeps the roots of the first test's app folders for the whole JVM.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The outbox worker doesn't run: the tests look at the queue.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor {}.build())
    }

    @After fun stop() {
        scenario?.close()
        runBlocking { CredentialStore(context).clear() }
    }

    /**
     * Waits for the Einstellungen entry, opens it and then waits for the Faxkennung field, so
     * callers can act on the screen at once; on a second call it only navigates again.
     */
    private fun openSettings() {
        if (scenario == null) scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Einstellungen")
        compose.onNodeWithText("Einstellungen").performClick()
        await("Faxkennung")
    }

    /**
     * Polls for up to 15 seconds until at least one node carries exactly text, and fails with a
     * timeout otherwise.
     */
    private fun await(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the labelled node into view before it is edited or asserted; onNodeWithText fails if
     * the label occurs more than once.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNodeWithText(label).performScrollTo()

    /** The switch in the row of the (first) [label] (a row is no node of its own), found by position once. */
    private fun switchBeside(label: String = "Fehlerkorrektur (ECM)"): SemanticsNodeInteraction {
        // The toggle counts as beside the label when its vertical centre lies within the label's
        // top-to-bottom range: a label at y 400 with height 48 gives 400..448, and a switch at y
        // 410 with height 28 has its centre at 424, inside that range.
        val node = compose.onAllNodesWithText(label).fetchSemanticsNodes().first()
        val rows = node.positionInRoot.y..node.positionInRoot.y + node.size.height
        // single fails if no toggle or more than one toggle has its centre inside the range.
        val id = compose.onAllNodes(isToggleable()).fetchSemanticsNodes()
            .single { it.positionInRoot.y + it.size.height / 2 in rows }.id
        // Matching by the id fetched now pins this node, so later scrolling, which moves every
        // position, cannot change which switch is meant.
        return compose.onNode(SemanticsMatcher("the switch beside $label") { it.id == id })
    }

    /** The first node with [text] below the (first) [label]: a section's button. */
    private fun below(label: String, text: String): SemanticsNodeInteraction {
        val y = compose.onAllNodesWithText(label).fetchSemanticsNodes().first().positionInRoot.y
        // Takes the candidate with the smallest y that is still greater than the label's top,
        // which is the nearest one below the label; minBy fails if no candidate lies lower.
        val id = compose.onAllNodesWithText(text).fetchSemanticsNodes().filter { it.positionInRoot.y > y }.minBy { it.positionInRoot.y }.id
        return compose.onNode(SemanticsMatcher("$text below $label") { it.id == id })
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Returns the latest toast's text once one exists, waiting up to 20 seconds because the
     * sections send from coroutines.
     */
    private fun awaitToast(): String {
        compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun licenceKeyEntry_fromTheEditionCard_refusesAnInvalidKeyWithItsReason() {
        openSettings()
        click(context.getString(R.string.edition_enter_key))
        await(context.getString(R.string.key_dialog_hint))
        // Limiting the match to nodes inside a dialog keeps the settings screen's own fields and
        // buttons behind it from matching.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("FFL1.abc.def")
        compose.onNode(hasText(context.getString(R.string.key_dialog_apply)) and hasAnyAncestor(isDialog())).performClick()
        // The key has the right shape but is invalid, so the dialog must stay open and show the
        // reason text.
        await(context.getString(R.string.license_reason_format))
        // The entry stays asked for app-wide until it is closed.
        compose.onNode(hasText(context.getString(R.string.key_dialog_cancel)) and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun identityAndEcm_savedHoldAfterLeaving_andAreWhatJobsRead() {
        openSettings()
        field("Faxkennung").performTextReplacement("+49 30 5550")
        // assertIsOff after this single click relies on ECM being on once FaxSettings has been
        // cleared.
        switchBeside().performScrollTo().performClick()
        // The fax section's save button is the first; the phone settings have their own.
        compose.onAllNodes(hasText("Speichern"))[0].performScrollTo().performClick()
        await("Gespeichert.")

        // Leaves the screen on the same activity; the second openSettings then shows what the
        // screen loads when it opens again.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openSettings()
        field("Faxkennung").assertTextContains("+49 30 5550")
        switchBeside().assertIsOff()
        // Reading FaxSettings directly shows the values the fax jobs read, not only what the
        // fields display.
        val stored = runBlocking { FaxSettings(context).load() }
        assertEquals("+49 30 5550", stored.identNumber)
        assertEquals(false, stored.ecmEnabled)
    }

    /**
     * The test number is never saved with Speichern; the last assertion shows that sending stores
     * it too.
     */
    @Test fun testFax_isQueuedToTheTestNumber() {
        openSettings()
        field("Absendernummer").performTextReplacement("0301111")
        field("Testnummer").performTextReplacement("0302222")
        click("Testfax senden")
        assertEquals("Testfax wird gesendet.", awaitToast())
        // The worker never runs, so the job is still in the queue, with the test number as its
        // display number.
        assertEquals(listOf("0302222"), Outbox(context).all().map { it.displayNumber })
        assertEquals("0302222", runBlocking { FaxSettings(context).load() }.testNumber)
    }

    @Test fun testFax_toOwnNumber_isRefusedWithTheSectionsMessage() {
        openSettings()
        field("Absendernummer").performTextReplacement("0301111")
        // Differs from the sender number only by a space, and must still be treated as the same
        // number.
        field("Testnummer").performTextReplacement("030 1111")
        click("Testfax senden")
        assertEquals(
            "Die Testnummer ist Ihre eigene Absendernummer. Bitte tragen Sie eine andere Nummer ein.",
            awaitToast(),
        )
        // The refusal must queue nothing.
        assertTrue(Outbox(context).all().isEmpty())
    }

    @Test fun diagnosticsReport_isPreviewedAndSharedWithItsContent() {
        // Saved before the activity starts, so the report preview shows these values.
        runBlocking { FaxSettings(context).save(FaxSettingsData(identNumber = "0301234", ecmEnabled = false)) }
        openSettings()
        click("Diagnosebericht senden")
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Kennung: 0301234")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Per E-Mail senden").performClick()
        // The preview closes once the ZIP is written and the mail app asked for.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Per E-Mail senden")).fetchSemanticsNodes().isEmpty() }

        // The share starts a chooser that wraps an ACTION_SEND intent; its stream Uri comes from
        // FileProvider, whose cache start() cleared.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        @Suppress("DEPRECATION")
        val zip = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reads only the first ZIP entry, as text; its first line carries the Support-ID.
        val text = ZipInputStream(context.contentResolver.openInputStream(zip)!!).use {
            it.nextEntry
            it.readBytes().decodeToString()
        }
        val id = text.lineSequence().first().removePrefix("Support-ID: ")
        // The mail subject must end with the same id as the report inside the ZIP.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(id))
        assertTrue(text, "Kennung: 0301234" in text && "ECM: false" in text)
    }

    @Test fun sipFaxAccount_isTakenFromThePhoneSettings_orNamesTheirGap() {
        // With SIP as the transport, the section offers to take over the phone account.
        runBlocking { SipFaxSettings(context).setTransport(FaxTransport.SIP) }
        openSettings()
        click("Aus den Telefon-Einstellungen übernehmen")
        // Without any phone settings, the click only reports that there is nothing to take over.
        await(context.getString(R.string.sipfax_from_phone_none))
        runBlocking { PhoneSettings(context).save(PhoneSettingsData(sipServer = "sip.example.net", sipUser = "0301111", sipPassword = "geheim")) }
        click("Aus den Telefon-Einstellungen übernehmen")
        // After the phone settings are saved, a second click fills in server and user.
        await("sip.example.net")
        compose.onNodeWithText("0301111").assertExists()
        // Cleared here because start() resets neither phone nor SIP fax settings.
        runBlocking {
            PhoneSettings(context).clear()
            SipFaxSettings(context).clear()
        }
    }

    @Test fun reception_switchedOnInTheFaxSection_staysOnWhenTheSipSectionIsSavedAfter() {
        runBlocking {
            SipFaxSettings(context).setTransport(FaxTransport.SIP)
            // A saved SIP account lets the SIP section load with its save button before the screen
            // opens.
            SipFaxSettings(context).save(SipFaxConfig(server = "127.0.0.1", user = "fax"), null)
        }
        // Reception comes with Pro, as the store's purchase gives it (tests only).
        Editions.override(Editions.compute(LicenseInfo(), false, false, true, false, LocalDate.now()))
        try {
            openSettings()
            switchBeside("Faxempfang").performScrollTo().performClick()
            below("Faxempfang", "Speichern").performScrollTo().performClick()
            // Waits until the fax section's save has reached storage, so the SIP save begins with
            // reception already on.
            compose.waitUntil(10_000) { runBlocking { FaxSettings(context).load().receiveEnabled } }
            // The SIP section, loaded before, saves its account: reception stays on.
            below("Faxe über SIP empfangen", "Speichern").performScrollTo().performClick()
            // The SIP save has finished only when two nodes show the sipfax_saved text; the
            // setting is read after that.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(context.getString(R.string.sipfax_saved)).fetchSemanticsNodes().size == 2 }
            assertTrue(runBlocking { FaxSettings(context).load().receiveEnabled })
        } finally {
            // Restored in finally, so a failing test does not leave the overridden edition to
            // later tests in the same JVM.
            Editions.override(EditionState())
            runBlocking { SipFaxSettings(context).clear() }
        }
    }
}
