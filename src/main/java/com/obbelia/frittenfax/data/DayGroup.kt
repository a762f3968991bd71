package com.obbelia.frittenfax.data

import java.time.LocalDate
import java.time.YearMonth

/** Überschrift einer Listengruppe: heute, gestern, ein Tag der letzten Woche oder ein Monat. */
sealed class DayGroup {
    data object Today : DayGroup()

    data object Yesterday : DayGroup()

    data class Day(val date: LocalDate) : DayGroup()

    data class Month(val month: YearMonth) : DayGroup()
}
