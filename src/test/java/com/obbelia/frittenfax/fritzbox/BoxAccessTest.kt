package com.obbelia.frittenfax.fritzbox

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.UserTextException
import com.obbelia.frittenfax.phone.SipAccountImport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.fritzbox.FritzBox
import java.io.File
import java.net.InetAddress
import kotlin.random.Random

/** Login, TR-064 and the fax share against the box stand-in, at a loopback address of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoxAccessTest {
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The second and third octets lie in 1 to 254 and the last in 2 to 254, so the address is
     * never 127.0.0.1.
     */
    private val address = InetAddress.getByName("127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}")
    private val host = address.hostAddress!!
    private lateinit var box: FritzBox

    @Before fun start() {
        val dir = folder.root
        File(dir, "box.properties").writeText("user=fritz1234\npassword=geheim\n")
        File(dir, "calllist.xml").writeText(
            "<root>" + (1..3).joinToString("") {
                "<Call><Id>$it</Id><Type>1</Type><Caller>030$it</Caller><Device>Fax</Device><Date>17.12.26 13:4$it</Date></Call>"
            } + "</root>",
        )
        File(dir, "phonebook.xml").writeText(
            "<phonebooks><phonebook><contact><person><realName>Zoe</realName></person><telephony>" +
                "<number type=\"home\">0401</number></telephony></contact></phonebook></phonebooks>",
        )
        File(dir, "phonebook1.xml").writeText(
            "<phonebooks><phonebook><contact><person><realName>Anton</realName></person><telephony>" +
                "<number type=\"fax_work\">0402</number></telephony></contact></phonebook></phonebooks>",
        )
        val faxbox = File(dir, "FRITZ/faxbox").apply { mkdirs() }
        // One received fax and one with _gesendet in its name. The share test expects the second
        // only among the sent copies.
        File(faxbox, "17.12.26_13.45_Telefax.0301234567.pdf").writeText("%PDF-1.4 received")
        File(faxbox, "16.12.26_10.00_Telefax_gesendet.0897654321.pdf").writeText("%PDF-1.4 sent")
        // Küche has empty user and password fields, so the import test expects Büro, with user 620
        // and password geheim.
        File(dir, "ipphones.txt").writeText("Küche;;\nBüro;620;geheim\n")
        box = FritzBox(dir, address).start()
    }

    @After fun stop() = box.close()

    /**
     * The wrong password is refused. The correct one, sent right after, is still blocked, and the
     * error names a wait of 1. After 1100 ms the login succeeds with an empty error text, and the
     * session is logged out.
     */
    @Test fun loginRefusesWrongPasswordThenBlocksThenAccepts() {
        val auth = FritzBoxAuth(host)
        val wrong = auth.login("fritz1234", "falsch")
        assertNull(wrong.sid)
        assertEquals(context.getString(R.string.calls_err_auth), wrong.errorText(context))
        val blocked = auth.login("fritz1234", "geheim")
        assertNull(blocked.sid)
        assertEquals(context.getString(R.string.login_err_blocked, 1), blocked.errorText(context))
        Thread.sleep(1100)
        val ok = auth.login("fritz1234", "geheim")
        assertNotNull(ok.sid)
        assertEquals("", ok.errorText(context))
        auth.logout(ok.sid!!)
    }

    @Test fun loginNamesAnAddressWithoutABox() {
        // With the box closed nothing answers, which login reports as no answer. Then a bare HTTP
        // server on the same address, port 80, answers every path with 404, and login reports that
        // status.
        box.close()
        assertEquals(context.getString(R.string.calls_err_no_answer), FritzBoxAuth(host).login("a", "b").errorText(context))
        // Ein Webserver, aber keine Box: 404 auf login_sid.lua
        val other = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(address, 80), 1).apply {
            createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        try {
            assertEquals(context.getString(R.string.calls_err_status, 404), FritzBoxAuth(host).login("a", "b").errorText(context))
        } finally {
            other.stop(0)
        }
    }

    @Test fun tr064ReadsCallListAndPhonebooksWithDigestOverPinnedTls() {
        val creds = FritzCredentials(host, "fritz1234", "geheim")
        val client = Tr064Client(creds)
        // callList(2) returns only the first two of the three calls.
        assertEquals(listOf("0301", "0302"), client.callList(2).map { it.number })
        // Lists entries from both phonebook files, Anton first. Only his fax_work number counts as
        // a fax.
        assertEquals(listOf("Anton" to true, "Zoe" to false), client.phonebook().map { it.name to it.isFax })
        // https with the certificate seen first; a changed certificate is refused, without falling back to http
        val pin = client.learnedPin!!
        // A client given the learned pin reads all three calls.
        assertEquals(3, Tr064Client(creds, pin).callList().size)
        // Changing the first four characters of the pin makes the call fail with the certificate
        // error. A wrong password fails with the auth error.
        val changed = runCatching { Tr064Client(creds, "AAAA" + pin.drop(4)).callList() }.exceptionOrNull()
        assertEquals(R.string.calls_err_cert, (changed as UserTextException).resId)
        val refused = runCatching { Tr064Client(FritzCredentials(host, "fritz1234", "falsch")).callList() }.exceptionOrNull()
        assertEquals(R.string.calls_err_auth, (refused as UserTextException).resId)
    }

    @Test fun faxShareListsAndDownloadsBoxAndLocalFaxes() {
        val local = folder.newFolder("local")
        File(local, "18.12.26_09.00_Telefax.0401111.pdf").writeText("%PDF-1.4 local")
        // The listing joins the box's received fax with the one in the local folder. The _gesendet
        // file appears only as a sent copy.
        val smb = FaxboxSmb(FritzCredentials(host, "fritz1234", "geheim"), local)
        val listing = smb.list()
        assertEquals(
            listOf("17.12.26_13.45_Telefax.0301234567.pdf", "18.12.26_09.00_Telefax.0401111.pdf"),
            listing.received.map { it.name }.sorted(),
        )
        assertEquals(listOf("16.12.26_10.00_Telefax_gesendet.0897654321.pdf"), listing.sentCopies.map { it.name })
        val copies = folder.newFolder("copies")
        val got = mutableListOf<String>()
        // Pairs each received fax with a target file in copies. The predicate allows every
        // download, and the callback records each name and content.
        smb.downloadAll(listing.received.map { it to File(copies, it.name) }, { true }) { fax, file -> got += fax.name + "=" + file.readText() }
        assertEquals(
            listOf("17.12.26_13.45_Telefax.0301234567.pdf=%PDF-1.4 received", "18.12.26_09.00_Telefax.0401111.pdf=%PDF-1.4 local"),
            got.sorted(),
        )
        val refused = runCatching { FaxboxSmb(FritzCredentials(host, "fritz1234", "falsch"), local).list() }.exceptionOrNull()
        assertEquals(R.string.fax_err_logon, (refused as FaxboxException).resId)
    }

    /**
     * The import reads the stored credentials, so they are saved first and cleared in finally.
     */
    @Test fun sipAccountOfTheBoxsFirstIpPhoneWithAUserIsTaken() = runBlocking {
        CredentialStore(context).save(FritzCredentials(host, "fritz1234", "geheim"))
        try {
            val imported = SipAccountImport.fromBox(context)!!
            assertEquals(listOf(host, "620", "geheim"), listOf(imported.server, imported.user, imported.password))
            assertEquals(context.getString(R.string.sipfax_import_done, "Büro"), imported.message)
        } finally {
            CredentialStore(context).clear()
        }
    }
}
