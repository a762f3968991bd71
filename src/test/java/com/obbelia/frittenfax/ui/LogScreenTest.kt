/*
 * Starts MainActivity with one sent FaxJob in the Outbox, whose fax and report PDFs lie in
 * Outbox.pdfDir, and drives the Log through the German screen texts. openLog launches the app,
 * opens the Log entry, taps a job action and waits for the screen it leads to. One test checks the
 * mail job created from the report. The others edit the report in the page editor: one checks the
 * rotated file written for the draft, the other checks that two redaction boxes drawn in turn both
 * remain.
 */
package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.mail.MailOutbox
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** A sent job in the Log, from the app's start: its report mailed, and edited (rotated, redacted) into the send draft. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so every access asks ApplicationProvider again.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Clears the outbox and the mail outbox, writes one-page PDFs for fax.pdf and bericht.pdf,
     * then adds a single SENT job that names both files.
     */
    @Before fun sentJob() = runBlocking {
        CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "geheim"))
        Outbox(context).clear()
        MailOutbox(context).clear()
        AppLanguage.set(context, "de")
        for (name in listOf("fax.pdf", "bericht.pdf")) {
            PDDocument().use { it.addPage(PDPage()); it.save(File(Outbox.pdfDir(context), name)) }
        }
        Outbox(context).add(
            listOf(FaxJob(number = "0301234", recipientName = "Zoe", pdfName = "fax.pdf", reportName = "bericht.pdf", state = JobState.SENT)),
        )
    }

    @After fun close() {
        scenario?.close()
    }

    /**
     * Launches the app, opens the entry whose text contains the Log's label, taps action, and
     * returns once shows appears.
     */
    private fun openLog(action: String, shows: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Sendungen, Berichte")
        compose.onNodeWithText("Sendungen, Berichte", substring = true).performClick()
        waitFor(action)
        // Action labels sit inside merged rows, so the tap targets the unmerged node.
        compose.onNodeWithText(action, useUnmergedTree = true).performClick()
        waitFor(shows)
    }

    /**
     * Also searches the unmerged tree, so texts inside merged rows are found.
     */
    private fun waitFor(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun reportMailedOpensTheEditorWithReportAndFax() {
        openLog("Per E-Mail senden", "Mail verfassen")
        // single: mailing the report creates exactly one mail job.
        val job = MailOutbox(context).all().single()
        assertEquals("Sendebericht Zoe", job.subject)
        val outbox = MailOutbox(context)
        // Each attachment's stored file has the byte length of its source, report first and fax
        // second. This shows that both files were copied whole and in that order.
        assertEquals(
            listOf("Sendebericht Zoe.pdf" to File(Outbox.pdfDir(context), "bericht.pdf").length(), "Gesendetes Fax an Zoe.pdf" to File(Outbox.pdfDir(context), "fax.pdf").length()),
            job.attachments.map { it.name to outbox.file(job, it).length() },
        )
    }

    @Test fun reportEditedGoesIntoTheDraftInThePageEditor() {
        openLog("Bericht bearbeiten", "bericht.pdf bearbeiten")
        // Turned a quarter to the right and applied: the draft gets a new file with the page landscape.
        compose.onNodeWithContentDescription("Nach rechts drehen").performClick()
        compose.onNodeWithText("Übernehmen").performClick()
        // First waits for a non-empty edited file, then for the editor to close, so the file is
        // complete before it is read.
        compose.waitUntil(10_000) { edited() != null }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("bericht.pdf bearbeiten").fetchSemanticsNodes().isEmpty() }
        Loader.loadPDF(edited()).use { pdf ->
            val page = pdf.getPage(0)
            val wide = page.mediaBox.width > page.mediaBox.height
            // The page counts as landscape if its box is wide with rotation 0 or 180, or tall with
            // rotation 90 or 270. Example: PDPage() defaults to 612×792 (tall); with rotation 90,
            // wide is false, and !wide passes.
            assertTrue("${page.mediaBox} ${page.rotation}", if (page.rotation % 180 == 0) wide else !wide)
        }
    }

    @Test fun redactionsDrawnOneAfterAnotherAllStayOnThePage() {
        openLog("Bericht bearbeiten", "bericht.pdf bearbeiten")
        // The page's thumbnail lies above its label.
        compose.onNodeWithText("Seite 1").performTouchInput { click(Offset(centerX, -40f)) }
        // The page is loaded once no indeterminate progress indicator is left.
        compose.waitUntil(10_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Schwärzen").performScrollTo().performClick()
        // Two rectangles are drawn one after another, in the upper and the lower part of the page.
        onPage("Ziehen Sie ein Rechteck") { swipe(it(0.35f, 0.1f), it(0.65f, 0.35f)) }
        onPage("Ziehen Sie ein Rechteck") { swipe(it(0.35f, 0.6f), it(0.65f, 0.85f)) }
        // Pressing the tool again leaves drawing; the hint then changes to the one for selecting.
        compose.onNodeWithText("Schwärzen").performClick()

        // The first box is still there: a tap selects it and shows its handles.
        onPage("Tippen wählt") { click(it(0.5f, 0.22f)) }
        // A single tap counts once the time for a second one is over.
        compose.mainClock.advanceTimeBy(1_000)
        // The × shown for the selected box proves the first box survived the second drawing.
        compose.onNodeWithText("\u00d7").assertExists()
    }

    /** Touches the page editor's page, which lies below the tool row and [hint]: points as fractions of the area below the hint. */
    private fun onPage(hint: String, touch: TouchInjectionScope.(at: (Float, Float) -> Offset) -> Unit) {
        // The page area starts at the bottom of the hint's bounds.
        val below = compose.onNodeWithText(hint, substring = true).getBoundsInRoot()
        // The last root is taken, so the touch reaches the editor's window.
        compose.onAllNodes(isRoot()).onLast().performTouchInput {
            val top = below.bottom.toPx()
            // Maps fractions onto the area from top to the root's bottom. Example: height 2000 px
            // and top 400 px put fy 0.5 at 400 + 1600 × 0.5 = 1200.
            touch { fx, fy -> Offset(width * fx, top + (height - top) * fy) }
        }
    }

    /**
     * Searches the whole app data folder for the first non-empty file whose name ends in
     * _bearbeitet.pdf; null until the editor has written one.
     */
    private fun edited(): File? = context.filesDir.parentFile!!.walk().firstOrNull { it.name.endsWith("_bearbeitet.pdf") && it.length() > 0 }
}
