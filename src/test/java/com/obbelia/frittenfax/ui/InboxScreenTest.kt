/*
 * Runs the inbox from MainActivity's start against a box server whose faxbox folder holds two
 * received PDFs and one sent file. start writes those files with chosen ages, stores a recognised
 * text for the older fax, clears seen state and follow-ups, then opens the inbox and waits until
 * the older fax is listed. The tests cover day groups, filters, search (with text search tied to
 * the edition), opening and the seen state shown in the widget, follow-ups, the box check dialog,
 * and faxes from a paired CompanionPc. FaxState and FollowUps are keyed by file name, so today and
 * older serve as the keys in assertions.
 */
package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.companion.PairOffer
import com.obbelia.frittenfax.companion.PcFaxes
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.widget.FaxWidget
import stubs.companion.CompanionPc
import java.time.LocalDate
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxState
import com.obbelia.frittenfax.data.FaxThumbs
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.data.FollowUps
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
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
import java.io.File
import java.net.InetAddress
import kotlin.random.Random

/** The inbox from the app's start, against the box stand-in's fax share: list, filters, search, viewer, seen, follow-up, box check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InboxScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val address = InetAddress.getByName("127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}")
    private lateinit var box: FritzBox
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Received fax with two pages and one minute old, so it falls in the today group.
     */
    private val today = "17.12.26_13.45_Telefax.0301234567.pdf"
    /**
     * Received fax with one page and ten days old, so the week filter hides it.
     */
    private val older = "07.12.26_09.10_Telefax.0409876543.pdf"

    @Before fun start() {
        File(folder.root, "box.properties").writeText("user=fritz1234\npassword=geheim\n")
        val faxbox = File(folder.root, "FRITZ/faxbox").apply { mkdirs() }
        // Writes a PDF with the given number of pages, then moves its modification time back by
        // age milliseconds.
        fun fax(name: String, pages: Int, age: Long) = File(faxbox, name).also { f ->
            PDDocument().use { d -> repeat(pages) { d.addPage(PDPage(PDRectangle.A4)) }; d.save(f) }
            f.setLastModified(System.currentTimeMillis() - age)
        }
        fax(today, 2, 60_000L)
        // Kept so the text file's name can be derived from the same name, length and modification
        // time the inbox will see.
        val old = fax(older, 1, 10 * 86_400_000L)
        // The text found in the older fax, as the text recognition stores it.
        File(context.filesDir, "faxtext").apply { mkdirs() }
            .resolve(FaxThumbs.key(FaxFile(old.name, old.length(), old.lastModified())) + ".txt").writeText("Rechnung Nr. 4711 vom 7. Dezember")
        // Named like a sent fax and not a valid PDF. The first test checks that its number is
        // never listed.
        File(faxbox, "16.12.26_10.00_Telefax_gesendet.0897654321.pdf").writeText("%PDF-1.4 sent")
        // Started after the files exist, so the share serves them from the start.
        box = FritzBox(folder.root, address).start()
        runBlocking {
            CredentialStore(context).save(FritzCredentials(address.hostAddress!!, "fritz1234", "geheim"))
            // Cleared so both received faxes count as new; the first test expects 2.
            FaxState(context).clear()
        }
        FollowUps.clear(context)
        // Each test's folder differs, so cached FileProvider roots from earlier tests are dropped.
        forgetFileProviderRoots()
        AppLanguage.set(context, "de")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(context.getString(R.string.home_inbox))
        compose.onNodeWithText(context.getString(R.string.home_inbox)).performClick()
        // The older fax is listed last; once its number shows, the list has loaded.
        waitFor("0409876543")
    }

    @After fun stop() {
        scenario?.close()
        box.close()
        runBlocking { CredentialStore(context).clear() }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts nodes whose text equals text exactly, without substring matching.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun listsTheBoxFaxesInDayGroups_filtersAndSearchNarrowIt() {
        compose.onNodeWithText(context.getString(R.string.group_today)).assertExists()
        compose.onNodeWithText("0301234567").assertExists()
        // The sent file's number must not appear anywhere, not even inside a longer text.
        compose.onNodeWithText("0897654321", substring = true).assertDoesNotExist()
        assertEquals(2, shown(context.getString(R.string.inbox_new)))

        // One week excludes the ten-day-old fax. filter_all then restores the full list for the
        // search.
        compose.onNodeWithText(context.getString(R.string.filter_week)).performClick()
        compose.onNodeWithText("0409876543").assertDoesNotExist()
        compose.onNodeWithText(context.getString(R.string.filter_all)).performClick()

        compose.onNodeWithContentDescription(context.getString(R.string.search_open)).performClick()
        // "0409" matches only the older fax's number, so the other fax drops out.
        compose.onNode(hasSetTextAction()).performTextInput("0409")
        compose.onNodeWithText("0301234567").assertDoesNotExist()
        compose.onNodeWithText("0409876543").assertExists()
    }

    /**
     * Without the override, a word from the stored fax text matches nothing. With the edition
     * computed as Pro, the same query finds the older fax and shows a snippet of the text.
     */
    @Test fun theSearchLooksInTheFaxTextWhereTheEditionAllowsIt() {
        compose.onNodeWithContentDescription(context.getString(R.string.search_open)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("rechnung")
        compose.onNodeWithText("0409876543").assertDoesNotExist()
        try {
            Editions.override(Editions.compute(LicenseInfo(), false, false, true, false, LocalDate.now()))
            waitFor("0409876543")
            compose.onNodeWithText("Rechnung Nr. 4711", substring = true).assertExists()
            compose.onNodeWithText("0301234567").assertDoesNotExist()
        } finally {
            // Reset in finally, so a failed assertion cannot leave the Pro edition set for other
            // tests.
            Editions.override(EditionState())
        }
    }

    @Test fun openingShowsThePagesAndMarksTheFaxSeen_theMenuShares() {
        // The widget is created through the AppWidgetManager shadow, and its title is read from
        // the rendered views.
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.createWidget(FaxWidget::class.java, R.layout.widget_faxes)
        fun widgetTitle() = widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_title)!!.text.toString()
        // Both faxes are unseen at the start, so the title uses the plural form for 2.
        assertEquals(context.resources.getQuantityString(R.plurals.widget_new, 2, 2), widgetTitle())

        // The number's text sits inside a merged clickable row, so the unmerged tree is needed to
        // hit it.
        compose.onNodeWithText("0301234567", useUnmergedTree = true).performClick()
        waitFor(context.getString(R.string.page_of, 1, 2))
        compose.onNodeWithText(context.getString(R.string.back)).performClick()
        waitFor("0409876543")
        assertEquals(1, shown(context.getString(R.string.inbox_new)))
        // Only the opened fax is in the seen set. The older one stays unseen, which matches the
        // count of 1 above.
        assertTrue(runBlocking { FaxState(context).observe(listOf(today, older)) }.seen == setOf(today))
        // The widget follows the seen state: its title now uses the form for 1.
        assertEquals(context.resources.getQuantityString(R.plurals.widget_new, 1, 1), widgetTitle())

        // The first row's overflow menu.
        compose.onAllNodesWithText("\u22EE").onFirst().performClick()
        compose.onNodeWithText(context.getString(R.string.share)).performClick()
        // Sharing from the row starts asynchronously and is recorded on the Application's shadow,
        // so it is polled before it is read.
        compose.waitUntil(20_000) { shadowOf(context as Application).peekNextStartedActivity() != null }
        val send = shadowOf(context as Application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
    }

    @Test fun aFollowUpIsSetShownAndDone() {
        compose.onAllNodesWithText(context.getString(R.string.fu_title)).onFirst().performClick()
        compose.onNodeWithText(context.getString(R.string.fu_tomorrow), substring = true).performClick()
        // fu_card formatted with an empty argument and trimmed leaves its fixed part, which then
        // matches the card as a substring.
        waitFor(context.getString(R.string.fu_card, "").trim())
        // The follow-up is stored under the first row's file name, which is today's fax.
        assertEquals(setOf(today), FollowUps.load(context).keys)

        compose.onNodeWithText(context.getString(R.string.fu_done)).performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(context.getString(R.string.fu_card, "").trim(), substring = true).fetchSemanticsNodes().isEmpty()
        }
        assertEquals(emptySet<String>(), FollowUps.load(context).keys)
    }

    /**
     * The check runs in a dialog whose OK button becomes enabled once the result is in. Closing it
     * removes the dialog.
     */
    @Test fun theBoxCheckShowsItsResultInADialog() {
        compose.onNodeWithText(context.getString(R.string.capi_test_title)).performClick()
        compose.onNodeWithText(context.getString(R.string.capi_status_title)).assertExists()
        compose.waitUntil(20_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText(context.getString(R.string.dialog_ok)) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(context.getString(R.string.dialog_ok)).performClick()
        compose.onNodeWithText(context.getString(R.string.capi_status_title)).assertDoesNotExist()
    }

    @Test fun thePairedPcsFaxesShowWithTheirFilter_openingMarksThemSeenAtThePc() {
        val pcDir = folder.newFolder("pc")
        // A one-page PDF in the PC's received folder. The PC reports it as seen under its name
        // without the .pdf extension.
        val pdf = File(pcDir, "received").apply { mkdirs() }.resolve("0891112223_1.pdf")
        PDDocument().use { d -> d.addPage(PDPage(PDRectangle.A4)); d.save(pdf) }
        // use closes the PC when the block ends, after the finally block has reset the edition,
        // the pairing and the stored PC faxes.
        CompanionPc(pcDir).use { pc ->
            try {
                // Paired directly; the test concerns how the inbox shows the PC's faxes, not how
                // pairing works.
                runBlocking { Companion.pair(context, PairOffer.fromCode("127.0.0.1:${pc.port}", pc.newCode())) }
                // Paired without the companion feature: the PC's faxes are a locked line.
                waitFor(context.getString(R.string.inbox_pc_locked))
                // PC faxes come with the companion feature (Pro).
                Editions.override(Editions.compute(LicenseInfo(), false, false, true, false, LocalDate.now()))
                // Home and into the inbox again: it lists anew.
                scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                // Opening the inbox again makes it list anew under the Pro edition.
                compose.onNodeWithText(context.getString(R.string.home_inbox)).performClick()
                waitFor("0891112223")
                // The PC filter hides the box's faxes; onFirst because the filter's text may
                // appear more than once.
                compose.onAllNodesWithText(context.getString(R.string.inbox_filter_pc)).onFirst().performClick()
                compose.onNodeWithText("0301234567").assertDoesNotExist()

                compose.onNodeWithText("0891112223", useUnmergedTree = true).performClick()
                // Opening the fax must reach the PC, whose seen set then holds exactly this fax's
                // id.
                compose.waitUntil(20_000) { pc.seenIds() == setOf("0891112223_1") }
                compose.waitUntil(20_000) {
                    compose.onAllNodesWithContentDescription(context.getString(R.string.fax_page_description, 1)).fetchSemanticsNodes().isNotEmpty()
                }
            } finally {
                Editions.override(EditionState())
                runBlocking { Companion.forget(context) }
                PcFaxes.clear(context)
            }
        }
    }
}
