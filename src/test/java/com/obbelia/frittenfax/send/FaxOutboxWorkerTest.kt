package com.obbelia.frittenfax.send

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.fritzbox.CapiServer

/** Ein Auftrag der Warteschlange, vom Worker über WorkManager durch die CAPI der Box (Stand-in) gesendet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FaxOutboxWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val boxDir = Files.createTempDirectory("box").toFile()
    private lateinit var box: CapiServer
    /**
     * setUp clears this outbox so that jobs left by earlier tests do not interfere.
     */
    private val outbox = Outbox(context)

    @Before
    fun setUp() {
        // SynchronousExecutor runs each piece of work on the thread that submits it, not on a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network now reports Wi-Fi transport to anything that inspects its
        // capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        File(boxDir, "capi.properties").writeText("busy=0309999\nnoanswer=0305555\n")
        box = CapiServer(boxDir)
        outbox.clear()
        runBlocking {
            CredentialStore(context).save(FritzCredentials("127.0.0.1", "fax", "secret"))
            // reportEnabled makes the sent job carry a report file. The 2-minute retry delay is
            // what the busy test measures: nextAttemptAt at least 120 000 ms after the start.
            FaxSettings(context).save(FaxSettingsData(reportEnabled = true, retryDelayMinutes = 2))
        }
    }

    @After
    fun tearDown() = box.close()

    private fun queue(number: String, maxAttempts: Int = 1): FaxJob {
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        page.canvas.drawRect(100f, 100f, 300f, 200f, Paint().apply { color = Color.BLACK })
        doc.finishPage(page)
        // The PDF lives in the outbox's PDF directory under a name built from the number; the job
        // refers to it only by file name.
        val pdf = File(Outbox.pdfDir(context), "fax_$number.pdf")
        pdf.outputStream().use { doc.writeTo(it) }
        doc.close()
        val job = FaxJob(number = number, recipientName = "Praxis", pageCount = 1, pdfName = pdf.name, maxAttempts = maxAttempts)
        outbox.add(listOf(job))
        return job
    }

    /** Wartet, bis [name] keinen laufenden oder eingereihten Lauf mehr hat. */
    private fun awaitWork(name: String, until: () -> Boolean = { true }) {
        val wm = WorkManager.getInstance(context)
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = wm.getWorkInfosForUniqueWork(name).get()
            // Idle means nothing RUNNING and nothing ENQUEUED without delay, so enqueued work with
            // an initial delay, such as a pending retry timer, counts as finished. The main looper
            // is drained on each round so that posted callbacks run.
            if (until() && infos.none { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis == 0L }) return
            Thread.sleep(20)
        }
        // After 30 s without meeting both conditions, the test fails and names the work.
        error("work $name did not finish")
    }

    @Test
    fun queuedJobIsSentWithItsReport() {
        val job = queue("0301234567")
        OutboxScheduler.onJobsAdded(context)
        awaitWork("fax_outbox") { outbox.get(job.id)!!.state.isFinished() }

        val done = outbox.get(job.id)!!
        assertEquals(done.message, JobState.SENT, done.state)
        assertEquals(1, done.pages)
        assertEquals("0301234567", done.remoteIdent)
        assertEquals(JobTexts.res(R.string.send_result_sent), JobTexts.decode(done.message))
        // The report file lies in the PDF directory under reportName and must not be empty.
        assertTrue(File(Outbox.pdfDir(context), done.reportName).length() > 0)
        assertEquals(1, File(boxDir, "capi").listFiles { f -> f.name.endsWith(".png") }!!.size)
    }

    @Test
    fun busyNumberWaitsForTheTimerThenFailsWithItsReason() {
        val job = queue("0309999", maxAttempts = 2)
        val before = System.currentTimeMillis()
        OutboxScheduler.kick(context)
        // With maxAttempts 2, the first busy attempt leaves the job WAITING with one attempt
        // counted.
        awaitWork("fax_outbox") { outbox.get(job.id)!!.attempts == 1 && outbox.get(job.id)!!.state == JobState.WAITING }

        val waiting = outbox.get(job.id)!!
        assertTrue(waiting.nextAttemptAt >= before + 2 * 60_000)
        val reason = JobTexts.res(R.string.call_reason_busy)
        // The status line embeds the busy reason and the stored next-attempt time, so it only
        // matches when built from waiting.nextAttemptAt.
        assertEquals(JobTexts.res(R.string.send_retry_later, reason, JobText.Time(waiting.nextAttemptAt)), JobTexts.decode(waiting.message))

        // Der Wecker steht auf dem nächsten Versuch; sein Ablauf sendet erneut.
        val wm = WorkManager.getInstance(context)
        // The retry runs as separate unique work, fax_outbox_timer, whose initial delay is more
        // than a minute.
        val timer = wm.getWorkInfosForUniqueWork("fax_outbox_timer").get().single { it.state == WorkInfo.State.ENQUEUED }
        assertTrue(timer.initialDelayMillis > 60_000)
        // nextAttemptAt is moved to now before the test driver ends the timer's delay, so the job
        // is already due when the timer work runs.
        outbox.update(job.id) { it.copy(nextAttemptAt = System.currentTimeMillis()) }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(timer.id)
        awaitWork("fax_outbox_timer") { outbox.get(job.id)!!.state.isFinished() }

        val failed = outbox.get(job.id)!!
        assertEquals(JobState.FAILED, failed.state)
        // The second busy attempt reaches maxAttempts, so the job ends FAILED instead of waiting
        // again.
        assertEquals(2, failed.attempts)
        assertEquals(JobTexts.res(R.string.send_result_failed, reason), JobTexts.decode(failed.message))
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications
        // Exactly one action across all posted notifications must carry the resend title.
        val resend = posted.flatMap { it.actions.orEmpty().toList() }.single { it.title == context.getString(R.string.job_resend) }
        // Its Resend action queues the job again, with fresh attempts.
        resend.actionIntent.send()
        awaitWork("fax_outbox") { outbox.get(job.id)!!.state == JobState.WAITING }
        // After the resend, the attempt count is below 2 again.
        assertTrue(outbox.get(job.id)!!.attempts < 2)
    }

    @Test
    fun runningSendIsCancelled() {
        val job = queue("0305555")
        OutboxScheduler.kick(context)
        val end = System.currentTimeMillis() + 10_000
        // Polls every 5 ms, for up to 10 s, until the status shows the unanswered number being
        // dialed, so the cancel below hits a call in progress.
        while (JobTexts.decode(outbox.get(job.id)!!.message) != JobTexts.res(R.string.call_dialing, JobText.Str("0305555"))) {
            check(System.currentTimeMillis() < end) { outbox.get(job.id)!!.toString() }
            Thread.sleep(5)
        }
        OutboxControl.cancel(context, job.id)
        awaitWork("fax_outbox") { outbox.get(job.id)!!.state.isFinished() }

        val done = outbox.get(job.id)!!
        assertEquals(JobState.CANCELLED, done.state)
        assertEquals(JobTexts.res(R.string.call_cancelled), JobTexts.decode(done.message))
    }

    @Test
    fun demoAccountsJobIsSentByTheDemoSender() {
        // Replaces the stored credentials with demo values; afterwards, the box directory must
        // still hold no received pages.
        runBlocking { CredentialStore(context).save(FritzCredentials("demo", "demo", "demo")) }
        val job = queue("0301234567")
        OutboxScheduler.onJobsAdded(context)
        awaitWork("fax_outbox") { outbox.get(job.id)!!.state.isFinished() }
        assertEquals(JobState.SENT, outbox.get(job.id)!!.state)
        // Nothing reached the box.
        assertEquals(null, File(boxDir, "capi").listFiles()?.firstOrNull())
    }
}
