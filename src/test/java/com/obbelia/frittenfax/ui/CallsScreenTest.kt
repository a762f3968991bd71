package com.obbelia.frittenfax.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.fritzbox.FritzBox
import java.io.File
import java.net.InetAddress
import kotlin.random.Random

/** The Calls screen against the box stand-in: call list, fax-only filter, a number handed to Send, the box phonebook. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every 127.x.y.z address is loopback. Random octets give each test instance its own address;
     * no octet is 0, and the last one is never 1.
     */
    private val address = InetAddress.getByName("127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}")
    private lateinit var box: FritzBox

    @Before fun start() {
        val dir = folder.root
        File(dir, "box.properties").writeText("user=fritz1234\npassword=geheim\n")
        // The two calls differ in Type and Device; the fax-only filter below must keep only the
        // first.
        File(dir, "calllist.xml").writeText(
            "<root><Call><Id>2</Id><Type>1</Type><Caller>0409876543</Caller><Name>Praxis Kaya</Name><Device>Faxempfang</Device>" +
                "<Date>17.12.26 09:12</Date><Duration>0:01</Duration></Call>" +
                "<Call><Id>1</Id><Type>2</Type><Caller>01712345678</Caller><Name>Maria Schulz</Name><Device>Telefon</Device>" +
                "<Date>16.12.26 11:05</Date><Duration>0:00</Duration></Call></root>",
        )
        File(dir, "phonebook.xml").writeText(
            "<phonebooks><phonebook><contact><person><realName>Kanzlei Berger</realName></person><telephony>" +
                "<number type=\"fax_work\">0301234560</number></telephony></contact></phonebook></phonebooks>",
        )
        box = FritzBox(dir, address).start(fax = false)
        runBlocking { CredentialStore(context).save(FritzCredentials(address.hostAddress!!, "fritz1234", "geheim")) }
    }

    @After fun stop() {
        box.close()
        // Cleared so that stored credentials do not carry over into other tests.
        runBlocking { CredentialStore(context).clear() }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun callListFiltersFaxesAndHandsTheNumberOn_phonebookFromTheBox() {
        var faxTo: Pair<String, String>? = null
        // setup() takes the activity through its lifecycle before setContent. onFaxTo keeps the
        // last number and name it receives.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CallsScreen(onClose = {}, onFaxTo = { number, name -> faxTo = number to name })
        }
        waitFor("Maria Schulz")
        compose.onNodeWithText(context.getString(R.string.calls_fax_only)).performClick()
        compose.onNodeWithText("Maria Schulz", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Praxis Kaya", substring = true).performClick()
        // Tapping the only remaining row hands its number and name to onFaxTo.
        assertEquals("0409876543" to "Praxis Kaya", faxTo)

        // The source selector is found by its current label, calls; then the box phonebook option
        // is chosen.
        compose.onNodeWithText(context.getString(R.string.calls_source_calls), substring = true).performClick()
        compose.onNodeWithText(context.getString(R.string.calls_source_box)).performClick()
        waitFor("Kanzlei Berger")
        // Phonebook rows show the number's type label and the number, joined by " · ".
        compose.onNodeWithText(context.getString(R.string.calls_type_fax) + " · 0301234560").assertExists()
    }
}
