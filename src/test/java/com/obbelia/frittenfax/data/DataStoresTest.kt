/*
 * Exercises the persistent stores under Robolectric: the Outbox send queue, FaxSettings,
 * RecipientStore, the box's sent-copy list with its caches and follow-ups, and sender profiles.
 * fresh() clears every store before each test, because they live in the shared app context and
 * would otherwise leak data between tests. Several tests open a second instance of a store and
 * read back through it, so what they check is the data on disk. The changes counters are read
 * before and after a write, so the tests rely only on a counter growing, never on its absolute
 * value.
 */
package com.obbelia.frittenfax.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.fritzbox.FaxFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The stores the send queue, the settings and the recipient list rest on, read back from disk. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DataStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun fresh() = runBlocking {
        Outbox(context).clear()
        FaxSettings(context).clear()
        RecipientStore(context).clear()
        BoxSentCopies.clear(context)
        FollowUps.clear(context)
        FaxCache.clear(context)
        SenderProfiles.clear(context)
    }

    /**
     * A job with two attempts allowed. route is set through copy; route "pc" is what the viaPc
     * filters below sort out.
     */
    private fun job(number: String, at: Long, route: String = "", pdf: String = "") =
        FaxJob(number = number, scheduledAt = at, maxAttempts = 2, pdfName = pdf).copy(route = route)

    @Test
    fun queueKeepsJobsAndHandsOutTheDueOnesOldestFirst() {
        val outbox = Outbox(context)
        val later = job("0302", 2_000)
        val first = job("0301", 1_000)
        val pc = job("0303", 500, route = "pc")
        // Only the growth of the counter is checked, since other writes may already have moved it.
        val before = Outbox.changes.value
        outbox.add(listOf(later, first, pc))
        assertTrue(Outbox.changes.value > before)

        // A new instance reads the same file.
        val again = Outbox(context)
        assertEquals(3, again.all().size)
        // nextDue hands out the due job with the earliest scheduledAt: at 3000 the PC job at 500
        // beats 1000 and 2000.
        assertEquals(pc.id, again.nextDue(3_000)?.id)
        // With PC jobs filtered out, the job at 1000 is the earliest due.
        assertEquals(first.id, again.nextDue(3_000) { !it.viaPc }?.id)
        // At 900 the jobs at 1000 and 2000 are not due yet, and the one at 500 is filtered out.
        assertNull(again.nextDue(900) { !it.viaPc })

        // update returns the changed job, or null for an unknown id, as the last line checks.
        val sending = again.update(first.id) { it.copy(state = JobState.SENDING, attempts = 1) }
        assertEquals(JobState.SENDING, sending?.state)
        // A SENDING job is no longer handed out, so the job at 2000 is next.
        assertEquals(later.id, again.nextDue(3_000) { !it.viaPc }?.id)
        assertNull(again.update("unbekannt") { it })
    }

    @Test
    fun interruptedJobsWaitAgainUntilTheirAttemptsAreUsedUp() {
        val outbox = Outbox(context)
        val retry = job("0301", 0)
        val spent = job("0302", 0)
        val pc = job("0303", 0, route = "pc")
        outbox.add(listOf(retry, spent, pc))
        // retry has used one of its two attempts and spent has used both.
        outbox.update(retry.id) { it.copy(state = JobState.SENDING, attempts = 1) }
        outbox.update(spent.id) { it.copy(state = JobState.SENDING, attempts = 2) }
        outbox.update(pc.id) { it.copy(state = JobState.SENDING, attempts = 1) }

        // Jobs left in SENDING are treated as broken off: one with attempts left waits again, one
        // without fails and gets a finish time.
        outbox.recoverInterrupted()

        assertEquals(JobState.WAITING, outbox.get(retry.id)!!.state)
        val failed = outbox.get(spent.id)!!
        assertEquals(JobState.FAILED, failed.state)
        assertTrue(failed.finishedAt > 0)
        // The stuck PC attempt does not count.
        assertEquals(JobState.WAITING, outbox.get(pc.id)!!.state)
        // The PC job's attempt count goes back to 0 instead of being kept.
        assertEquals(0, outbox.get(pc.id)!!.attempts)
    }

    @Test
    fun jobsWaitingForOneMessageAreWokenTogether() {
        val outbox = Outbox(context)
        // a and b wait with message "lan" but b has already failed; c waits with another message.
        val a = job("0301", 0).copy(message = "lan", nextAttemptAt = 9_000)
        val b = job("0302", 0).copy(message = "lan", nextAttemptAt = 9_000, state = JobState.FAILED)
        val c = job("0303", 0).copy(message = "other", nextAttemptAt = 9_000)
        outbox.add(listOf(a, b, c))

        // Only a, with the matching message and not failed, is made due at 100; b and c keep their
        // 9000.
        outbox.wakeWaiting("lan", now = 100)

        assertEquals(a.id, outbox.nextDue(100)?.id)
        assertEquals(9_000L, outbox.get(b.id)!!.nextAttemptAt)
        assertEquals(9_000L, outbox.get(c.id)!!.nextAttemptAt)
    }

    @Test
    fun removingAJobDeletesItsFiles() {
        val outbox = Outbox(context)
        // The PDF and the report are put in Outbox.pdfDir, where remove finds them by name.
        val pdf = File(Outbox.pdfDir(context), "fax_1.pdf").apply { writeText("%PDF") }
        val report = File(Outbox.pdfDir(context), "report_1.pdf").apply { writeText("%PDF") }
        val j = job("0301", 0, pdf = pdf.name)
        outbox.add(listOf(j))
        // The report name is set after adding, so remove has to clean up the files named by both
        // pdfName and reportName.
        outbox.update(j.id) { it.copy(reportName = report.name) }
        outbox.remove(j.id)
        assertTrue(outbox.all().isEmpty())
        assertFalse(pdf.exists())
        assertFalse(report.exists())
    }

    @Test
    fun settingsAreWrittenAndReadBack() = runBlocking {
        val store = FaxSettings(context)
        // An empty store loads as the default FaxSettingsData.
        assertEquals(FaxSettingsData(), store.load())
        val data = FaxSettingsData(
            identNumber = "+49 30 1234567", header = "Praxis Berg", callingNumber = "301234567",
            testNumber = "0309999", controller = 4, retries = 5, retryDelayMinutes = 12,
            ecmEnabled = false, maxSpeedBps = 9600, countryCode = "43", dialPrefix = "0",
            coverCompany = "Praxis\nBerg", coverFooter = "IBAN", reportEnabled = true,
            reportContent = "all", monitorEnabled = true, receiveEnabled = true,
        )
        store.save(data)
        assertEquals(data, FaxSettings(context).load())
        // The send settings take a job's own sender, blank fields keep the stored ones.
        val job = FaxJob(number = "0301").copy(senderHeader = "Filiale", senderNumber = "")
        val forJob = job.settingsFor(data)
        assertEquals("Filiale", forJob.header)
        assertEquals("301234567", forJob.callingNumber)
        assertEquals("+49 30 1234567", forJob.identNumber)

        store.clear()
        assertEquals(FaxSettingsData(), store.load())
    }

    @Test
    fun recipientsAreStoredWithTheirTombstones() {
        val store = RecipientStore(context)
        val before = RecipientStore.changes.value
        // Each update moves RecipientStore.changes, so two updates add at least two.
        store.update { it.upsert("030 1234", "Amt", favorite = true) }
        // Adding and removing within one update still leaves a tombstone.
        store.update { it.upsert("040 1", "Weg"); it.remove("040 1") }
        assertTrue(RecipientStore.changes.value >= before + 2)

        val book = RecipientStore(context).load()
        assertEquals(listOf("Amt"), book.favorites().map { it.name })
        // The tombstone is keyed by the normalized number: "040 1" becomes "+49401".
        assertEquals(setOf("+49401"), book.deleted().keys)
    }

    @Test
    fun sentCopiesLeaveTheInboxCachesAndStayListedUntilHidden() {
        val received = FaxFile("16.12.26_09.00_Telefax.0301.pdf", 4, 1)
        val sentA = FaxFile("16.12.26_10.00_Telefax_gesendet.0302.pdf", 4, 2)
        val sentB = FaxFile("16.12.26_11.00_Telefax_gesendet.0303.pdf", 4, 3)
        listOf(received, sentA).forEach { FaxCache.fileFor(context, it.name).writeText("%PDF") }
        // received and sentA each get a follow-up; only received's must survive.
        FollowUps.set(context, FollowUp(received.name, 10))
        FollowUps.set(context, FollowUp(sentA.name, 10))
        val before = BoxSentCopies.changes.value

        // forget puts the given copies on the box's sent list and drops sentA's cached PDF and
        // follow-up, while received's stay. sentB had neither.
        SentCopies.forget(context, listOf(sentA, sentB))

        assertEquals(listOf(sentA, sentB), BoxSentCopies.list(context))
        assertTrue(BoxSentCopies.changes.value > before)
        assertFalse(FaxCache.fileFor(context, sentA.name).exists())
        assertTrue(FaxCache.fileFor(context, received.name).exists())
        assertEquals(setOf(received.name), FollowUps.load(context).keys)

        BoxSentCopies.hide(context, sentA.name)
        // The next listing brings the same copies; the hidden one stays hidden.
        SentCopies.forget(context, listOf(sentA, sentB))
        assertEquals(listOf(sentB), BoxSentCopies.list(context))
    }

    @Test
    fun senderProfilesStopAtTheLimitButAnExistingOneCanStillBeEditedInPlace() {
        // Fills the store up to MAX; save returns the stored profile, whose id later edits refer
        // to.
        val saved = (1..SenderProfiles.MAX).map { SenderProfiles.save(context, SenderProfile("", "P$it", "", "", ""))!! }
        // One more new profile at the limit is refused with null.
        assertNull(SenderProfiles.save(context, SenderProfile("", "Zu viel", "", "", "")))
        // Saving with an existing id replaces that profile in place even at the limit, and the
        // name is trimmed: "  Büro  " becomes "Büro".
        val edited = SenderProfiles.save(context, saved[1].copy(name = "  Büro  "))
        assertEquals(saved[1].id, edited?.id)
        assertEquals(listOf("P1", "Büro", "P3"), SenderProfiles.list(context).take(3).map { it.name })
        assertEquals(SenderProfiles.MAX, SenderProfiles.list(context).size)
    }
}
