/*
 * Tests SentLogic, which merges this device's FaxJobs and the box's sent-copy files into SentEntry
 * rows, then filters and searches them. Job keys are "app:" plus the id, and copy keys are "box:"
 * plus the file name. The fixed clock and UTC zone make the week boundary exact.
 */
package com.obbelia.frittenfax.data

import com.obbelia.frittenfax.fritzbox.FaxFile
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** The sent list: this device's jobs and the box's sent copies, ordered, filtered, searched. */
class SentLogicTest {
    private val utc = ZoneOffset.UTC
    // Thursday, 17 Dec 2026, 12:00 UTC; the week began on Monday the 14th.
    private val now = LocalDate.of(2026, 12, 17).atTime(12, 0).toInstant(utc).toEpochMilli()
    private fun daysAgo(d: Long) = now - d * 24 * 60 * 60 * 1000

    private val running = FaxJob(number = "0301", displayNumber = "030 1", recipientName = "Amt", createdAt = daysAgo(10))
    private val sent = FaxJob(number = "0302", recipientName = "Praxis", subject = "Befund", createdAt = daysAgo(2))
        .copy(state = JobState.SENT, finishedAt = daysAgo(2))
    private val cancelled = FaxJob(number = "0303", senderName = "Filiale Nord", createdAt = daysAgo(20))
        .copy(state = JobState.CANCELLED, finishedAt = daysAgo(20))
    private val copy = FaxFile("16.12.26_10.00_Telefax_gesendet.0401234.pdf", 1, daysAgo(1))

    /**
     * The map is keyed by normalized number, so the copy's 0401234 gets the name "Hafenamt".
     */
    private val entries = SentLogic.entries(listOf(cancelled, sent, running), listOf(copy), mapOf("+49401234" to "Hafenamt"))

    @Test
    fun runningJobsFirstThenEverythingNewestFirst() {
        // The running job comes first although it was created 10 days back. The rest go newest
        // first: copy 1 day, sent 2 days, cancelled 20 days back.
        assertEquals(
            listOf("app:${running.id}", "box:${copy.name}", "app:${sent.id}", "app:${cancelled.id}"),
            entries.map { it.key },
        )
        val box = entries[1] as SentEntry.Box
        assertEquals("0401234", box.number)
        assertEquals("Hafenamt", box.name)
    }

    @Test
    fun filtersAndSearch() {
        fun keys(filter: SentFilter, q: String = "") = SentLogic.apply(entries, filter, q, now, utc).map { it.key }

        // An old job still running stays in this week's list, an old finished one does not.
        assertEquals(listOf("app:${running.id}", "box:${copy.name}", "app:${sent.id}"), keys(SentFilter.WEEK))
        // A cancelled job is listed under FAILED.
        assertEquals(listOf("app:${cancelled.id}"), keys(SentFilter.FAILED))
        assertEquals(listOf("box:${copy.name}"), keys(SentFilter.BOX))

        assertEquals(listOf("app:${sent.id}"), keys(SentFilter.ALL, "befund"))
        // The search also covers the job's sender name.
        assertEquals(listOf("app:${cancelled.id}"), keys(SentFilter.ALL, "nord"))
        assertEquals(listOf("box:${copy.name}"), keys(SentFilter.ALL, "hafen"))
        // The query's digits 301 are found in the running job's number 0301.
        assertEquals(listOf("app:${running.id}"), keys(SentFilter.ALL, "30-1"))
        assertEquals(listOf("box:${copy.name}"), keys(SentFilter.ALL, "0401"))
    }
}
