/*
 * Tests InboxLogic, which turns the box's fax files into InboxEntry rows, then filters, searches
 * and groups them by day. Besides the files, entries take seen names, contact names, recognised
 * texts and caller idents. now is a fixed instant and utc the zone, so every day and week boundary
 * below is computed against the same clock.
 */
package com.obbelia.frittenfax.data

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fritzbox.FaxFile
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** The inbox: entries from the box's file names, filters and search, day groups. */
class InboxLogicTest {
    private val utc = ZoneOffset.UTC
    // Thursday, 17 Dec 2026, 12:00 UTC.
    private val now = LocalDate.of(2026, 12, 17).atTime(12, 0).toInstant(utc).toEpochMilli()
    /**
     * Steps back whole 24-hour days from noon, so each fixture lands at noon of its day, away from
     * any day boundary.
     */
    private fun daysAgo(d: Long) = now - d * 24 * 60 * 60 * 1000

    /**
     * The test expects the number from the part of the name after "Telefax."; for "unbekannt" it
     * expects none.
     */
    private val fromBerg = FaxFile("17.12.26_11.00_Telefax.0301234567.pdf", 100, daysAgo(0))
    private val unknown = FaxFile("10.12.26_09.00_Telefax.unbekannt.pdf", 100, daysAgo(7))
    private val older = FaxFile("01.11.26_09.00_Telefax.040555.pdf", 100, daysAgo(46))

    /**
     * names is keyed by the normalized number, so 0301234567 finds "Praxis Berg"; idents gives the
     * fax without a number a title.
     */
    private fun entries() = InboxLogic.entries(
        listOf(fromBerg, unknown, older),
        seen = setOf(older.name),
        names = mapOf("+49301234567" to "Praxis Berg"),
        texts = mapOf(older.name to "Rechnung Nr. 4711"),
        idents = mapOf(unknown.name to "+41 44 999"),
    )

    @Test
    fun entriesTakeNumberNameAndSeenState() {
        // Entries keep the order of the input files, so destructuring matches the three fixtures.
        val (berg, anon, old) = entries()
        assertEquals("0301234567", berg.number)
        assertEquals("Praxis Berg", berg.name)
        assertEquals(true, berg.isNew)
        assertEquals(null, anon.number)
        assertEquals("+41 44 999", anon.title())
        assertEquals(false, old.isNew)
        assertEquals("Rechnung Nr. 4711", old.text)
    }

    @Test
    fun filtersAndSearch() {
        // An extra entry from the PC with a follow-up, so the FOLLOWUP and PC filters have
        // something to match.
        val all = entries() + InboxEntry(older.copy(name = "pc.pdf"), false, null, "", "", "", followUp = 5, fromPc = true)
        fun names(filter: InboxFilter, q: String = "", textSearch: Boolean = true) =
            InboxLogic.apply(all, filter, q, now, utc, textSearch).map { it.fax.name }

        // NEW lists the unseen ones; older is in seen.
        assertEquals(listOf(fromBerg.name, unknown.name), names(InboxFilter.NEW))
        // The week starts on Monday the 14th: seven days ago is last week.
        assertEquals(listOf(fromBerg.name), names(InboxFilter.WEEK))
        assertEquals(listOf("pc.pdf"), names(InboxFilter.FOLLOWUP))
        assertEquals(listOf("pc.pdf"), names(InboxFilter.PC))

        // The query is trimmed, and "berg" finds "Praxis Berg" despite the case.
        assertEquals(listOf(fromBerg.name), names(InboxFilter.ALL, "  berg "))
        assertEquals(listOf(unknown.name), names(InboxFilter.ALL, "+41"))
        // Digits match whatever the separators; one digit alone does not search numbers.
        assertEquals(listOf(fromBerg.name), names(InboxFilter.ALL, "030 123"))
        // "7" is too short for a number search and below three characters for text, so it finds
        // nothing even though "4711" contains it.
        assertEquals(emptyList<String>(), names(InboxFilter.ALL, "7"))
        // Recognised text only with text search on and three characters.
        assertEquals(listOf(older.name), names(InboxFilter.ALL, "rechnung"))
        assertEquals(emptyList<String>(), names(InboxFilter.ALL, "rechnung", textSearch = false))
        // Two characters are below the three needed for text search.
        assertEquals(emptyList<String>(), names(InboxFilter.ALL, "re"))
    }

    @Test
    fun dayGroups() {
        assertEquals(DayGroup.Today, InboxLogic.dayGroup(daysAgo(0), now, utc))
        assertEquals(DayGroup.Yesterday, InboxLogic.dayGroup(daysAgo(1), now, utc))
        // Up to six days back an entry gets its own day group.
        assertEquals(DayGroup.Day(LocalDate.of(2026, 12, 11)), InboxLogic.dayGroup(daysAgo(6), now, utc))
        // Seven days back falls into the month group, here still the current month; 46 days back
        // gives the previous month.
        assertEquals(DayGroup.Month(YearMonth.of(2026, 12)), InboxLogic.dayGroup(daysAgo(7), now, utc))
        assertEquals(DayGroup.Month(YearMonth.of(2026, 11)), InboxLogic.dayGroup(daysAgo(46), now, utc))
        assertEquals(-3, InboxLogic.dayOffset(daysAgo(3), now, utc))
    }

    @Test
    fun emptyTextFollowsSipAndReceiving_dayOffsetCountsBack() {
        assertEquals(R.string.empty_inbox_text, InboxLogic.emptyTextRes(sipOnly = false, receiveAllowed = false))
        // With sipOnly, receiveAllowed chooses between the two SIP texts.
        assertEquals(R.string.empty_inbox_text_sip, InboxLogic.emptyTextRes(sipOnly = true, receiveAllowed = true))
        assertEquals(R.string.empty_inbox_text_sip_free, InboxLogic.emptyTextRes(sipOnly = true, receiveAllowed = false))
        assertEquals(0, InboxLogic.dayOffset(now, now, utc))
        assertEquals(-3, InboxLogic.dayOffset(daysAgo(3), now, utc))
    }
}
