/*
 * Shows FaxViewScreen directly in a bare ComponentActivity, fetching a two-page PDF through a box
 * server started on a random loopback address. start writes the server's login file and the fax
 * into the folder's faxbox path, then starts the box. The test waits for the first page image,
 * checks the page counter and follows the share button to the chooser intent. stop closes the box.
 */
package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File
import java.net.InetAddress
import kotlin.random.Random

/** The fax viewer: a two-page fax fetched from the box stand-in's share, its pages shown, then shared. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaxViewScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val address = InetAddress.getByName("127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}")
    private lateinit var box: FritzBox
    private lateinit var fax: FaxFile

    @Before fun start() {
        File(folder.root, "box.properties").writeText("user=fritz1234\npassword=geheim\n")
        val pdf = File(folder.root, "FRITZ/faxbox").apply { mkdirs() }.resolve("17.12.26_13.45_Telefax.0301234567.pdf")
        // Two A4 pages, so the counter reads page 1 of 2.
        PDDocument().use { d -> repeat(2) { d.addPage(PDPage(PDRectangle.A4)) }; d.save(pdf) }
        // Built from the written file's own name, length and modification time.
        fax = FaxFile(pdf.name, pdf.length(), pdf.lastModified())
        box = FritzBox(folder.root, address).start()
        // Each test has a new folder, so roots cached by FileProvider in an earlier test must be
        // dropped.
        forgetFileProviderRoots()
    }

    @After fun stop() = box.close()

    @Test fun opensTheFaxFromTheBoxShowsItsPagesAndSharesIt() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { FaxViewScreen(FritzCredentials(address.hostAddress!!, "fritz1234", "geheim"), fax, onBack = {}) }
        val description = context.getString(R.string.fax_page_description, 1)
        // The first page's image, found by its content description, shows that the PDF was fetched
        // and rendered.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        // onFirst, since the counter text may appear in more than one node.
        compose.onAllNodesWithText(context.getString(R.string.page_of, 1, 2)).onFirst().assertExists()

        compose.onNodeWithText(context.getString(R.string.share)).performClick()
        // The share button starts a chooser. The actual ACTION_SEND intent sits inside it as
        // EXTRA_INTENT, and its stream Uri ends in the fax's file name.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(fax.name, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
    }
}

/** FileProvider keeps the roots of the first test's data folder in a static cache; each test has its own folder. */
internal fun forgetFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
