/*
 * Runs the mail path end to end under Robolectric against a local SmtpPeer. Each test stores
 * settings that point at the peer, builds an outbox job from a generated one-page PDF, and queues
 * it with MailSender.send. It then runs MailSendWorker directly through
 * TestListenableWorkerBuilder instead of waiting for WorkManager to schedule it. The assertions
 * read what the peer's server received and the job's state as reloaded from MailOutbox. start must
 * run before any helper, because it creates the peer, sets up the test WorkManager and saves the
 * peer's config; stop closes the peer, which puts back the JVM's previous default TLS context.
 */
package com.obbelia.frittenfax.mail

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.obbelia.frittenfax.ui.MailDocument
import com.obbelia.frittenfax.ui.MailRequest
import com.obbelia.frittenfax.ui.RequeueAction
import com.obbelia.frittenfax.ui.openMailDraft
import com.obbelia.frittenfax.ui.testMailConnection
import jakarta.mail.Multipart
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The mail jobs, from the settings to the message the served SMTP server receives. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// The served SMTP server asks the JVM's own TLS for its socket; Conscrypt refuses its settings.
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailJobsTest {

    /**
     * The Robolectric application; its cacheDir holds every PDF the tests write.
     */
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var peer: SmtpPeer
    /**
     * Lazy, so it is built from the application context on first use; the helpers and the test
     * body share this one outbox.
     */
    private val outbox by lazy { MailOutbox(ctx) }

    @Before
    fun start() {
        // A new peer per test, so receivedMessages counts only this test's mail and each test gets
        // a fresh free port.
        peer = SmtpPeer()
        // Sets up the test WorkManager before any code the test calls can reach WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // These settings are the default; tests that need a closed port or a forwarding recipient
        // overwrite them.
        MailStore(ctx).save(peer.config())
        // The app's DataStore outlives a test in this JVM.
        runBlocking { MailPrefs(ctx).clear() }
    }

    @After
    fun stop() = peer.close()

    /**
     * Writes a one-page A4 PDF under a fixed name, so every call overwrites the previous file.
     */
    private fun fax(): File = File(ctx.cacheDir, "fax.pdf").also { f ->
        PDDocument().use { d -> d.addPage(PDPage(PDRectangle.A4)); d.save(f) }
    }

    /**
     * Runs one worker pass synchronously for the job id and returns its Result. attempt sets the
     * run attempt count, so the worker's last-attempt branch can be reached without real retries.
     */
    private fun work(id: String, attempt: Int = 0): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<MailSendWorker>(ctx)
            .setInputData(workDataOf(MailSendWorker.KEY_ID to id))
            .setRunAttemptCount(attempt)
            .build()
            .doWork()
    }

    /**
     * Opens a draft from one document titled "Fax von 0301234", then sets one recipient and the
     * note as body. It returns what save returns; the !! fails the test if no draft id or job
     * comes back.
     */
    private fun draft(note: String, source: File = fax()): MailJob {
        val id = runBlocking { openMailDraft(ctx, MailRequest(listOf(MailDocument(source, "Fax von 0301234")))) }!!
        val job = outbox.load(id)!!.copy(to = listOf(MailAddress("buero@example.org", "Büro")), body = note)
        return outbox.save(job)
    }

    /**
     * Runs an external poppler tool, which must be on the PATH, and returns its exit code with
     * stdout and stderr merged. The output is read before waitFor, so a full pipe can't stall the
     * process.
     */
    private fun poppler(vararg cmd: String): Pair<Int, String> {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = String(p.inputStream.readBytes())
        return p.waitFor() to out
    }

    @Test
    fun connectionTestPassesAndWrongPasswordShowsRefusal() = runBlocking {
        // These mutable states act as the UI's message and busy flag; busy starts true, so the
        // check proves it is cleared.
        val message = mutableStateOf("")
        val busy = mutableStateOf(true)
        val config = mutableStateOf(peer.config())
        // A passing connection test leaves exactly one message at the server, so the check sends
        // real mail.
        testMailConnection(ctx, peer.config(), "changed %s", "ok", config, "failed: %s", message, busy)
        assertEquals("ok", message.value)
        assertFalse(busy.value)
        assertEquals(1, peer.server.receivedMessages.size)

        // A wrong password fails authentication; the message uses the "failed: %s" format and
        // carries the server's 535 refusal.
        testMailConnection(ctx, peer.config(password = "wrong"), "changed %s", "ok", config, "failed: %s", message, busy)
        assertTrue(message.value, message.value.startsWith("failed: ") && "535" in message.value)
    }

    @Test
    fun faxMailedWithNoteArrivesWithPdf() {
        val source = fax()
        val job = draft("Bitte ansehen.", source)
        MailSender.send(ctx, outbox, job)
        assertEquals(ListenableWorker.Result.success(), work(job.id))

        // single() also asserts that exactly one message arrived.
        val received = peer.server.receivedMessages.single()
        assertEquals("Fax von 0301234", received.subject)
        val parts = received.content as Multipart
        // startsWith, because the body may carry text after the note.
        assertTrue(parts.getBodyPart(0).content.toString().startsWith("Bitte ansehen."))
        val att = parts.getBodyPart(1)
        // The attachment name is the document title plus ".pdf".
        assertEquals("Fax von 0301234.pdf", att.fileName)
        val file = File(ctx.cacheDir, "got.pdf").apply { writeBytes(att.inputStream.readBytes()) }
        // With no shrinking or password chosen, the PDF goes out byte for byte.
        assertArrayEquals(source.readBytes(), file.readBytes())
        assertEquals(0, poppler("pdfinfo", file.path).first)
        assertEquals(MailState.SENT, outbox.load(job.id)!!.state)
        // A sent job adds its recipient to the recent addresses.
        assertEquals(listOf(MailAddress("buero@example.org", "Büro")), runBlocking { MailPrefs(ctx).recents() })
    }

    @Test
    fun protectedPdfOpensOnlyWithPassword() {
        // Only the password is applied here, because shrinking and merging are both off.
        val job = MailSender.prepare(outbox, draft(""), small = false, password = "geheim", merge = false, mergeName = "")
        MailSender.send(ctx, outbox, job)
        assertEquals(ListenableWorker.Result.success(), work(job.id))

        val att = (peer.server.receivedMessages.single().content as Multipart).getBodyPart(1)
        val file = File(ctx.cacheDir, "protected.pdf").apply { writeBytes(att.inputStream.readBytes()) }
        // Without the user password, pdfinfo exits non-zero.
        assertNotEquals(0, poppler("pdfinfo", file.path).first)
        val (code, info) = poppler("pdfinfo", "-upw", "geheim", file.path)
        // The poppler output is the assertion message, so a failure shows it.
        assertEquals(info, 0, code)
        // The regex requires a page count of exactly 1 on its own line.
        assertTrue(info, info.contains("algorithm:AES-256") && Regex("Pages:\\s+1\\n").containsMatchIn(info))
        // The page's image decrypts and decodes: poppler renders it without complaint.
        val page = File(ctx.cacheDir, "page").path
        // Renders at 10 dpi to keep the run quick; any warning printed by pdftoppm would break the
        // empty-output match.
        assertEquals(0 to "", poppler("pdftoppm", "-upw", "geheim", "-r", "10", "-singlefile", "-png", file.path, page))
    }

    @Test
    fun failingWhileServerDownIsRetriedThenFailedAndRequeued() {
        // Points the settings at a free port where nothing listens, so every connect fails.
        MailStore(ctx).save(peer.config(port = SmtpPeer.closedPort()))
        val job = draft("")
        MailSender.send(ctx, outbox, job)

        // The first attempt asks for a retry and leaves the job QUEUED.
        assertEquals(ListenableWorker.Result.retry(), work(job.id, attempt = 0))
        assertEquals(MailState.QUEUED, outbox.load(job.id)!!.state)
        // Attempts count from 0, so MAX_ATTEMPTS - 1 is the last one. On it the worker returns
        // success rather than retry, yet marks the job FAILED with an error text.
        assertEquals(ListenableWorker.Result.success(), work(job.id, attempt = MailSendWorker.MAX_ATTEMPTS - 1))
        val failed = outbox.load(job.id)!!
        assertEquals(MailState.FAILED, failed.state)
        assertTrue(failed.error.isNotBlank())

        // Retry in the outbox puts it back in the queue; with the server up it goes out.
        MailStore(ctx).save(peer.config())
        // UnconfinedTestDispatcher runs anything the action launches at once, so the state is
        // already QUEUED on the next line.
        RequeueAction(ctx, outbox, failed, TestScope(UnconfinedTestDispatcher())).invoke()
        assertEquals(MailState.QUEUED, outbox.load(job.id)!!.state)
        assertEquals(ListenableWorker.Result.success(), work(job.id))
        // One message in total, because the earlier attempts never reached the server.
        assertEquals(1, peer.server.receivedMessages.size)
    }

    @Test
    fun receivedFaxForwardedOnceWhenSettingIsOn() {
        // Turns forwarding on, with its own recipient.
        MailStore(ctx).save(peer.config().copy(enabled = true, to = "weiter@example.org"))
        assertTrue(runBlocking { MailForwarder.forward(ctx, "fax-1.pdf", fax(), "0301234") })
        // A second forward of the same file name returns false, and the outbox still holds a
        // single job.
        assertFalse(runBlocking { MailForwarder.forward(ctx, "fax-1.pdf", fax(), "0301234") })
        val job = outbox.all().single()
        assertEquals(MailState.QUEUED, job.state)
        // The Result is not checked here; the server's inbox shows the outcome.
        work(job.id)
        val received = peer.server.receivedMessages.single()
        assertEquals("weiter@example.org", received.allRecipients.single().toString())
        // Part 0 is the body text, so count - 1 is the number of attachments.
        assertEquals(1, (received.content as Multipart).count - 1)
    }
}
