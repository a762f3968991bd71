/*
 * Runs MainActivity through the Send screen in German, with saved box credentials and an emptied
 * Outbox. Results are checked in the Outbox's jobs and their PDFs, in files on disk, in toasts and
 * in WorkManager's unique work. Files come in through pick and the scan gallery, which answer the
 * activity-for-result that the preceding tap started. scenario holds the launched activity for
 * those answers, for back and for stop. In most tests no work runs, so queued jobs stay put for
 * inspection. The sent-later test swaps in synchronous executors and a wifi network, so the outbox
 * worker sends to a CapiServer in the test folder. Tests that change the edition through
 * Editions.override reset it in a finally block.
 */
package com.obbelia.frittenfax.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.companion.PairOffer
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.data.SenderProfiles
import com.obbelia.frittenfax.edit.PageEdit
import com.obbelia.frittenfax.send.CoverSheet
import com.obbelia.frittenfax.send.FaxPdfBuilder
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.host.AnyThreadToast
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.LicenseInfo
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.companion.CompanionPc
import stubs.fritzbox.CapiServer
import java.io.File
import java.time.LocalDate
import java.util.Calendar

/**
 * The Send screen from the app's start: a FAX_TO request, the screen's refusals, a fax to two recipients queued,
 * a page scanned into the draft, a document edited from its row, a fax sent later, a sender profile made in
 * Settings and chosen here.
 */
@RunWith(RobolectricTestRunner::class)
// The rule resumes the screen's coroutines on the IO thread, where the toasts need AnyThreadToast.
@Config(application = Application::class, shadows = [AnyThreadToast::class])
class SendScreenTest {
    /**
     * createEmptyComposeRule finds the Compose content of whatever activity the test launches
     * itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    /**
     * A getter, so each use asks ApplicationProvider afresh.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Stays null until a test launches the activity, and stop closes it only then.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * runBlocking finishes all three store calls before the test body starts.
     */
    @Before fun start() = runBlocking {
        AppLanguage.set(context, "de")
        CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "geheim"))
        Outbox(context).clear()
        // The outbox worker doesn't run: the test looks at the queue.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor {}.build())
    }

    /**
     * Only the credentials are cleared here; the next start empties the Outbox.
     */
    @After fun stop() {
        scenario?.close()
        runBlocking { CredentialStore(context).clear() }
    }

    /**
     * args fill the string's format placeholders, as with cp_choose and sp_choose below.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Substring match with a fixed limit of 15 s.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText needs exactly one node with exactly this text, or it throws. The node is
     * scrolled to before it is tapped.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Starts the app with a FAX_TO request (for [number] where given) and waits for the Send screen. */
    private fun openSend(number: String? = null) {
        // Each call replaces scenario. Without a number the wait is for the pick button's label.
        val intent = Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_FAX_TO)
        scenario = ActivityScenario.launch(if (number == null) intent else intent.putExtra("number", number))
        waitFor(number ?: text(R.string.send_pick))
    }

    /** Taps „Datei wählen“ and answers the system's picker with [files]. */
    private fun pick(vararg files: File) {
        click(text(R.string.send_pick))
        scenario!!.onActivity { a ->
            val shadow = shadowOf(a)
            // The first file makes the ClipData, with an empty label, and each further file is
            // added as an item. One result then carries all the files, as a multi-select picker
            // returns them.
            val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
            // nextStartedActivityForResult takes the picker request started by the tap. Passing
            // its intent back matches the result to that request.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
    }

    /**
     * PDFBox's PDPage() has its default Letter size. The two empty pages are saved to a new file
     * in the test folder.
     */
    private fun twoPages(name: String) = folder.newFile(name).also { f -> PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(f) } }

    @Test fun faxToOpensSendWithTheNumber_refusalsNameTheGap_twoRecipientsGetAJobEach() {
        scenario = ActivityScenario.launch(
            Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_FAX_TO)
                .putExtra("number", "0301234567").putExtra("name", "Zoe"),
        )
        waitFor("0301234567")
        // Sending now with no document yet shows the missing-document error instead of queuing.
        click(text(R.string.send_when_now))
        waitFor(text(R.string.send_err_no_document))

        // A PDF of two pages and a photo, picked in the system's file picker.
        val pdf = twoPages("vertrag.pdf")
        val png = folder.newFile("foto.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        pick(pdf, png)
        waitFor("foto.png")
        // Emptying the recipient field leaves a document but no number, which gives the number
        // error.
        compose.onNodeWithText(text(R.string.send_recipient)).performTextReplacement("")
        click(text(R.string.send_when_now))
        waitFor(text(R.string.send_err_number))

        // Two numbers separated by ";" give one job each.
        compose.onNodeWithText(text(R.string.send_recipient)).performTextReplacement("0301234567; 0407654321")
        click(text(R.string.send_when_now))
        compose.waitUntil(20_000) { Outbox(context).all().size == 2 }
        // Sorting by number makes the comparison independent of the order Outbox.all returns.
        val jobs = Outbox(context).all().sortedBy { it.number }
        assertEquals(listOf("0301234567", "0407654321"), jobs.map { it.number })
        // Cover sheet, then the PDF's two pages and the photo.
        for (job in jobs) {
            // Each job's PDF is read from Outbox.pdfDir by its pdfName and closed by use. 4 = 1
            // cover + 2 PDF pages + 1 photo.
            Loader.loadPDF(File(Outbox.pdfDir(context), job.pdfName)).use { assertEquals(4, it.numberOfPages) }
        }
    }

    @Test fun documentSavedAsTemplateIsAddedFromTheTemplateList() {
        openSend()
        pick(twoPages("briefbogen.pdf"))
        waitFor("briefbogen.pdf")
        // "⋮" opens the menu of the only document row.
        click("⋮")
        compose.onNodeWithText(text(R.string.tpl_save)).performClick()
        waitFor(text(R.string.tpl_save_hint))
        // The dialog's buttons carry no text: the confirm button is the one on the right.
        val buttons = compose.onAllNodes(hasClickAction() and hasText("") and !hasSetTextAction())
        // The index of the matching node with the largest right edge is taken. hasSetTextAction is
        // negated to leave out editable fields.
        buttons[buttons.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.right }.index].performClick()
        // The toast is polled, since the template is saved off the UI's own turn.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text(R.string.tpl_saved) }

        click(text(R.string.tpl_button))
        // The template is listed by the file's name without ".pdf".
        waitFor("briefbogen")
        // The unmerged tree is searched, so the text node is found even where it is merged into a
        // parent.
        compose.onNodeWithText("briefbogen", useUnmergedTree = true).performClick()
        // Two nodes showing "2 Seiten": the picked file and the copy added from the template.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2 Seiten", substring = true).fetchSemanticsNodes().size == 2 }
    }

    @Test fun documentIsSentFromTheDraftToThePairedPc() {
        val pc = CompanionPc(folder.newFolder("pc"))
        try {
            // The pairing offer is the PC's "host:port" with a fresh code from pc. runBlocking
            // finishes the pairing before the screen opens.
            runBlocking { Companion.pair(context, PairOffer.fromCode("127.0.0.1:${pc.port}", pc.newCode())) }
            // Sending to the PC comes with the companion feature: Pro, as the store's purchase gives it (tests only).
            Editions.override(Editions.compute(LicenseInfo(), false, false, true, false, LocalDate.now()))
            openSend()
            pick(twoPages("antrag.pdf"))
            waitFor("antrag.pdf")
            click("⋮")
            compose.onNodeWithText(text(R.string.scan_to_pc)).performClick()
            // The sending runs on the main dispatcher, whose queue the host runs only when asked.
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
            assertEquals(text(R.string.scan_pc_done), ShadowToast.getTextOfLatestToast())
            val drafts = File(pc.dir, "drafts").listFiles()!!.toList()
            // substringAfter drops the "entwurf_" prefix in front of the stored name.
            assertEquals(listOf("antrag.pdf"), drafts.map { it.name.substringAfter("entwurf_") })
            // The stored draft has the same byte length as the picked file that twoPages wrote
            // into the test folder.
            assertEquals(pc.dir.resolve("drafts").listFiles()!!.single().length(), File(folder.root, "antrag.pdf").length())
        } finally {
            // A default EditionState undoes the override for later tests, whatever happened above.
            Editions.override(EditionState())
            runBlocking { Companion.forget(context) }
            pc.close()
        }
    }

    /**
     * Goes through the activity's back dispatcher, so the screen's back handling sees it as a back
     * press.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun scannedPageGoesIntoTheDraftAndTheJob_leavingWithItAsksFirst() {
        openSend("0301234567")
        click(text(R.string.send_scan))
        waitFor(text(R.string.scan_mode_gallery))
        compose.onNodeWithText(text(R.string.scan_mode_gallery)).performClick()
        // The gallery hands back a photo of a light sheet on a dark table.
        val photo = folder.newFile("blatt.png").also { f ->
            val b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
            // clipRect limits the second drawColor to 150..650 x 80..520: a white sheet on a dark
            // gray table.
            Canvas(b).apply { drawColor(Color.DKGRAY); clipRect(150, 80, 650, 520); drawColor(Color.WHITE) }
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // peekNextStartedActivityForResult does not take the request off the queue. The poll only
        // waits until the gallery pick has been started, and the next step answers it.
        compose.waitUntil(15_000) { var asked = false; scenario!!.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
        scenario!!.onActivity { a ->
            val shadow = shadowOf(a)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        waitFor(text(R.string.scan_edit_hint))
        // scan_done hands the straightened page on to the draft.
        compose.onNodeWithText(text(R.string.scan_done)).performClick()
        waitFor("1 Seite")

        // Leaving asks first: "Abbrechen" stays, "Nicht speichern" leaves and the draft keeps the scan.
        back()
        waitFor(text(R.string.scan_leave_title))
        compose.onNodeWithText(text(R.string.cancel)).performClick()
        // After cancel, the dialog's title must disappear before the second back press.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.scan_leave_title)).fetchSemanticsNodes().isEmpty() }
        back()
        waitFor(text(R.string.scan_leave_skip))
        compose.onNodeWithText(text(R.string.scan_leave_skip)).performClick()
        // Leaving ends on Home, which shows home_send_hint.
        waitFor(text(R.string.home_send_hint))
        compose.onNodeWithText(text(R.string.home_send)).performClick()
        // Opening Send again shows the draft still holding the one scanned page.
        waitFor("1 Seite")
        click(text(R.string.send_when_now))
        // Only one job, since the draft has one recipient number.
        compose.waitUntil(20_000) { Outbox(context).all().size == 1 }
        // Cover sheet and the scanned page.
        Loader.loadPDF(File(Outbox.pdfDir(context), Outbox(context).all().single().pdfName)).use { assertEquals(2, it.numberOfPages) }
    }

    @Test fun documentEditedFromItsRowReplacesTheOldCopy() {
        openSend()
        pick(twoPages("vertrag.pdf"))
        waitFor("2 Seiten")
        // The draft folder holds one file for the picked document; single throws for none or
        // several.
        val old = File(context.filesDir, "draft").listFiles()!!.single()
        // The row's edit icon: the last clickable node left of its "⋮".
        val menu = compose.onNodeWithText("⋮").fetchSemanticsNode().boundsInRoot
        // Nodes are kept whose right edge is at or left of the menu's left edge and whose vertical
        // centre lies within the menu's height. The largest right edge is the nearest node to the
        // left.
        val edit = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.right <= menu.left && it.boundsInRoot.center.y in menu.top..menu.bottom }
            .maxBy { it.boundsInRoot.right }.id
        // Matching by semantics id taps exactly the node chosen above.
        compose.onNode(SemanticsMatcher("edit icon") { it.id == edit }).performClick()
        waitFor("vertrag.pdf bearbeiten")
        // Index 1 is the delete button of the second page, scrolled into view first.
        compose.onAllNodesWithContentDescription(text(R.string.pe_delete))[1].performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.pe_apply)).performClick()
        waitFor("1 Seite")
        // Applying the edit removes the old draft file and writes a new one.
        assertFalse(old.exists())
        val now = File(context.filesDir, "draft").listFiles()!!.single()
        // The new file has one page: two minus the deleted one.
        Loader.loadPDF(now).use { assertEquals(1, it.numberOfPages) }
    }

    @Test fun faxSentLaterWaitsUntilItsTimeAndGoesWhenTheTimerFires() {
        // This time the outbox worker runs, on a wifi network, against the box's CAPI (stand-in).
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network is given wifi transport for the worker's network check.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // Closed in finally, so a failed test does not leave the server running.
        val box = CapiServer(folder.newFolder("box"))
        try {
            openSend("0301234567")
            pick(twoPages("spaeter.pdf"))
            waitFor("spaeter.pdf")
            // send_when_later opens the system date picker first, then the time picker.
            click(text(R.string.send_when_later))
            // Tomorrow at 09:30, in the system's date and time pickers.
            val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                // Calendar's MONTH is 0-based, like the month updateDate takes, so the value
                // passes straight through.
                updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            // Idling the looper lets the date's callback open the time picker, which
            // getLatestDialog then returns.
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                updateTime(9, 30)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitUntil(20_000) { Outbox(context).all().size == 1 }
            val outbox = Outbox(context)
            val job = outbox.all().single()
            assertTrue(job.isScheduled)
            // Equal to the millisecond, since the chosen time has no seconds.
            assertEquals(at.timeInMillis, job.nextAttemptAt)

            // The worker's run on queueing leaves it waiting; the timer is set for its time.
            val wm = WorkManager.getInstance(context)
            // Polled until the unique work "fax_outbox_timer" has an ENQUEUED entry.
            compose.waitUntil(15_000) { wm.getWorkInfosForUniqueWork("fax_outbox_timer").get().any { it.state == WorkInfo.State.ENQUEUED } }
            // The worker's run at queuing time left the job WAITING, not sent.
            assertEquals(JobState.WAITING, outbox.get(job.id)!!.state)
            val timer = wm.getWorkInfosForUniqueWork("fax_outbox_timer").get().single { it.state == WorkInfo.State.ENQUEUED }
            // The delay has to exceed the time until at minus 60 s. A delay of 0, or one much too
            // short, fails, while the minute of slack covers time passed since at was computed.
            assertTrue(timer.initialDelayMillis > at.timeInMillis - System.currentTimeMillis() - 60_000)
            // Its time has come: the timer fires and the fax goes.
            outbox.update(job.id) { it.copy(nextAttemptAt = System.currentTimeMillis()) }
            // setInitialDelayMet makes the timer's work runnable at once, and the synchronous
            // executor runs it.
            WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(timer.id)
            // The main looper is idled on each poll, in case the send posts work to the main
            // thread.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); outbox.get(job.id)!!.state.isFinished() }
            assertEquals(JobState.SENT, outbox.get(job.id)!!.state)
        } finally {
            box.close()
        }
    }

    /** Types [value] into the open dialog's field labelled [label]. */
    private fun dialogField(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())).performTextReplacement(value)

    /**
     * Limited to clickable nodes inside a dialog, so a screen text with the same label does not
     * match.
     */
    private fun dialogButton(label: String) = compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** The node with [text] in the row of the sender profile [name]. */
    private fun inRowOf(name: String, text: String): SemanticsNodeInteraction {
        // The row is the vertical range of the name's node, scrolled into view first.
        val row = compose.onNodeWithText(name).performScrollTo().fetchSemanticsNode().boundsInRoot
        // single throws unless exactly one node with text has its centre within that range.
        val id = compose.onAllNodesWithText(text).fetchSemanticsNodes().single { it.boundsInRoot.center.y in row.top..row.bottom }.id
        return compose.onNode(SemanticsMatcher("$text beside $name") { it.id == id })
    }

    @Test fun senderProfileMadeInSettingsGoesIntoTheJobAndItsCover_deletedItIsNoLongerOffered() {
        // Making profiles comes with Business, as the demo login gives it.
        Editions.override(Editions.compute(LicenseInfo(), false, false, false, true, LocalDate.now()))
        try {
            scenario = ActivityScenario.launch(MainActivity::class.java)
            waitFor(text(R.string.settings_title))
            click(text(R.string.settings_title))
            waitFor(text(R.string.cp_new))
            click(text(R.string.cp_new))
            waitFor(text(R.string.cp_name_hint))
            dialogField(text(R.string.cp_name), "Büro-Blatt")
            // The company field takes two lines, which later appear in the cover's sender block.
            dialogField(text(R.string.cp_company), "Büro GmbH\nHauptstraße 1")
            dialogField(text(R.string.cp_footer), "IBAN DE00 1234")
            dialogButton(text(R.string.btn_save)).performClick()

            click(text(R.string.sp_new))
            waitFor(text(R.string.sp_name_hint))
            dialogField(text(R.string.settings_ident), "+49 30 5550100")
            // No name, no saving.
            dialogButton(text(R.string.tpl_save_ok)).assertIsNotEnabled()
            dialogField(text(R.string.sp_name), "Büro")
            dialogField(text(R.string.settings_header), "Büro Berlin")
            // The dropdown's label is cp_choose filled with cp_standard, then two spaces and "▾".
            dialogButton(text(R.string.cp_choose, text(R.string.cp_standard)) + "  ▾").performScrollTo().performClick()
            compose.onNode(hasText("Büro-Blatt") and hasClickAction()).performClick()
            dialogButton(text(R.string.tpl_save_ok)).performClick()
            // The new profile's row shows "Büro" in Settings.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Büro").fetchSemanticsNodes().isNotEmpty() }

            back()
            waitFor(text(R.string.home_send_hint))
            compose.onNodeWithText(text(R.string.home_send)).performClick()
            // The Send screen offers the standard sender profile first.
            waitFor(text(R.string.sp_choose, text(R.string.sp_standard)))
            click(text(R.string.sp_choose, text(R.string.sp_standard)) + "  ▾")
            // Exact match, so "Büro-Blatt" and other texts containing "Büro" don't match.
            compose.onNodeWithText("Büro").performClick()
            pick(twoPages("brief.pdf"))
            waitFor("brief.pdf")
            compose.onNodeWithText(text(R.string.send_recipient)).performTextReplacement("0301234567")
            click(text(R.string.send_when_now))
            compose.waitUntil(20_000) { Outbox(context).all().size == 1 }
            val job = Outbox(context).all().single()
            // Ident and header come from the chosen sender profile.
            assertEquals("+49 30 5550100" to "Büro Berlin", job.senderIdent to job.senderHeader)
            // The cover's sender block and footer are the cover profile's, drawn as on a cover of its own.
            val own = File(folder.root, "cover.pdf").also {
                // A cover built with only the company and footer texts, as the cover profile holds
                // them.
                FaxPdfBuilder.buildCoverOnly(context, CoverSheet("", "", "", "Büro GmbH\nHauptstraße 1", "IBAN DE00 1234"), it)
            }
            // Page 0 of the job's PDF and of the own cover, each drawn with the size argument 600.
            val sent = PageEdit.renderPage(File(Outbox.pdfDir(context), job.pdfName), 0, 600)!!
            val expected = PageEdit.renderPage(own, 0, 600)!!
            // Only the top 140 rows and the rows from 745 down are compared; the rows in between
            // are left out.
            for (rows in listOf(0 until 140, 745 until sent.height)) {
                // band reads the rows pixel by pixel, left to right, into one list, so two equal
                // lists mean equal bands.
                val band = { b: Bitmap -> rows.flatMap { y -> (0 until b.width).map { x -> b.getPixel(x, y) } } }
                assertEquals(band(expected), band(sent))
            }
            // At least one non-white pixel in the top band, so the comparison above is not between
            // two blank areas.
            assertTrue((0 until 140).any { y -> (0 until 600).any { x -> sent.getPixel(x, y) != Color.WHITE } })

            // Deleted in Settings, the profile is gone from the Send screen's choice: a new one is offered instead.
            back()
            waitFor(text(R.string.home_send_hint))
            click(text(R.string.settings_title))
            waitFor(text(R.string.sp_new))
            // The profile's delete button is found by its text within the "Büro" row.
            inRowOf("Büro", "\uD83D\uDDD1").performScrollTo().performClick()
            back()
            waitFor(text(R.string.home_send_hint))
            compose.onNodeWithText(text(R.string.home_send)).performClick()
            // With no profile left, the Send screen offers sp_new_from_send.
            waitFor(text(R.string.sp_new_from_send))
            assertTrue(compose.onAllNodesWithText("Büro").fetchSemanticsNodes().isEmpty())
            // The profile is gone from storage too, not only from the screen.
            assertTrue(SenderProfiles.list(context).isEmpty())
            // Saved from the Send screen, a new profile becomes the draft's choice.
            click(text(R.string.sp_new_from_send))
            waitFor(text(R.string.sp_name_hint))
            dialogField(text(R.string.sp_name), "Privat")
            dialogButton(text(R.string.tpl_save_ok)).performClick()
            // sp_choose filled with "Privat" shows the new profile as the draft's choice.
            waitFor(text(R.string.sp_choose, "Privat"))
        } finally {
            // Resets the edition even when an assertion above failed.
            Editions.override(EditionState())
        }
    }
}
