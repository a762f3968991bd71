package com.obbelia.frittenfax.data

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.FaxFileName
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fritzbox.FaxFile
import java.time.DayOfWeek
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/**
 * Reine Logik hinter der Inbox: welche Meldung der leere Zustand zeigt, welcher
 * Tag eine Fax-Datei gehoert und welche Eintraege die aktuelle Ansicht zeigt.
 */
object InboxLogic {

    /** Tage zurueckgerechnet, die einzeln mit Wochentag gelistet bleiben. */
    private const val DAY_HEADERS = 7

    /** Text fuer den leeren Zustand, je nach SIP-Betrieb und Empfangserlaubnis. */
    fun emptyTextRes(sipOnly: Boolean, receiveAllowed: Boolean): Int = when {
        // Without SIP-only mode, receiveAllowed has no effect.
        !sipOnly -> R.string.empty_inbox_text
        receiveAllowed -> R.string.empty_inbox_text_sip
        else -> R.string.empty_inbox_text_sip_free
    }

    /** Beginn der Woche als Millis, fuer den Filter "diese Woche". */
    fun weekStart(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            .with(DayOfWeek.MONDAY).atStartOfDay(zone).toInstant().toEpochMilli()

    /** Fax-Liste -> InboxEntry: neu = nicht gesehen, Nummer und ggf. Kontaktname. */
    fun entries(
        faxes: List<FaxFile>,
        seen: Set<String>,
        names: Map<String, String>,
        texts: Map<String, String> = emptyMap(),
        idents: Map<String, String> = emptyMap(),
    ): List<InboxEntry> = faxes.map { fax ->
        val number = FaxFileName.senderNumber(fax.name)
        // Names are keyed by the normalized number. No parsable number or no contact gives an
        // empty name.
        val name = number?.let { FaxNumbers.normalize(it) }?.let { names[it] }.orEmpty()
        InboxEntry(
            fax, isNew = fax.name !in seen, number = number, name = name,
            text = texts[fax.name].orEmpty(),
            ident = idents[fax.name].orEmpty(),
        )
    }

    /** Filter und Suche der Inbox. */
    fun apply(
        entries: List<InboxEntry>,
        filter: InboxFilter,
        query: String,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        textSearch: Boolean = true,
    ): List<InboxEntry> {
        // Computed once per call, so every entry is judged against the same week start.
        val weekStart = weekStart(now, zone)
        val trimmed = query.trim()
        // Only the query's digits are compared, against the number's digits only, so separators
        // don't matter. "+49 30" searches for "4930".
        val digits = trimmed.filter(Char::isDigit)
        return entries.filter { entry ->
            val matchesFilter = when (filter) {
                InboxFilter.ALL -> true
                InboxFilter.NEW -> entry.isNew
                InboxFilter.WEEK -> entry.fax.modified >= weekStart
                InboxFilter.FOLLOWUP -> entry.followUp > 0L
                InboxFilter.PC -> entry.fromPc
            }
            if (!matchesFilter) return@filter false
            // An empty or blank query keeps every entry that passed the filter.
            if (trimmed.isEmpty()) return@filter true
            // Name und Kennung fuer jede Suche, Nummer ab zwei Ziffern, Text ab drei
            // Zeichen und nur wenn die Textsuche eingeschaltet ist.
            entry.name.contains(trimmed, ignoreCase = true) ||
                (entry.ident.isNotEmpty() &&
                    entry.ident.contains(trimmed, ignoreCase = true)) ||
                (digits.length >= 2 &&
                    entry.number?.filter(Char::isDigit)?.contains(digits) == true) ||
                (textSearch && trimmed.length >= 3 &&
                    entry.text.contains(trimmed, ignoreCase = true))
        }
    }

    /** Heute, gestern, innerhalb der letzten Woche einzeln, davor der Monatsstapel. */
    fun dayGroup(
        epochMillis: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): DayGroup {
        val date = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when {
            date == today -> DayGroup.Today
            date == today.minusDays(1) -> DayGroup.Yesterday
            // Day covers dates strictly after today minus DAY_HEADERS and before today; yesterday
            // is caught earlier. With today on the 10th, that is the 4th to the 8th. Future dates
            // fall through to Month.
            date.isBefore(today) && date.isAfter(today.minusDays(DAY_HEADERS.toLong())) ->
                DayGroup.Day(date)
            else -> DayGroup.Month(YearMonth.from(date))
        }
    }

    /** Tage bis zum Abruftag: 0 heute, -1 gestern. */
    fun dayOffset(
        epochMillis: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Int {
        val date = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Past days are negative, so three days ago gives -3.
        return (date.toEpochDay() - today.toEpochDay()).toInt()
    }
}
