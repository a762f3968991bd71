package com.obbelia.frittenfax.ui

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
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
import java.io.File

/** The Send screen from the app's start: a FAX_TO request, the screen's refusals, a fax to two recipients queued. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SendScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() = runBlocking {
        AppLanguage.set(context, "de")
        CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "geheim"))
        Outbox(context).clear()
        // The outbox worker doesn't run: the test looks at the queue.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor {}.build())
    }

    @After fun stop() {
        scenario?.close()
        runBlocking { CredentialStore(context).clear() }
    }

    private fun text(id: Int) = context.getString(id)

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun faxToOpensSendWithTheNumber_refusalsNameTheGap_twoRecipientsGetAJobEach() {
        scenario = ActivityScenario.launch(
            Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_FAX_TO)
                .putExtra("number", "0301234567").putExtra("name", "Zoe"),
        )
        waitFor("0301234567")
        click(text(R.string.send_when_now))
        waitFor(text(R.string.send_err_no_document))

        // A PDF of two pages and a photo, picked in the system's file picker.
        val pdf = folder.newFile("vertrag.pdf").also { f -> PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(f) } }
        val png = folder.newFile("foto.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        click(text(R.string.send_pick))
        scenario!!.onActivity { a ->
            val shadow = shadowOf(a)
            val picked = Intent().apply {
                clipData = ClipData.newRawUri("", Uri.fromFile(pdf)).apply { addItem(ClipData.Item(Uri.fromFile(png))) }
            }
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        }
        waitFor("foto.png")
        compose.onNodeWithText(text(R.string.send_recipient)).performTextReplacement("")
        click(text(R.string.send_when_now))
        waitFor(text(R.string.send_err_number))

        compose.onNodeWithText(text(R.string.send_recipient)).performTextReplacement("0301234567; 0407654321")
        click(text(R.string.send_when_now))
        compose.waitUntil(20_000) { Outbox(context).all().size == 2 }
        val jobs = Outbox(context).all().sortedBy { it.number }
        assertEquals(listOf("0301234567", "0407654321"), jobs.map { it.number })
        // Cover sheet, then the PDF's two pages and the photo.
        for (job in jobs) {
            Loader.loadPDF(File(Outbox.pdfDir(context), job.pdfName)).use { assertEquals(4, it.numberOfPages) }
        }
    }
}
