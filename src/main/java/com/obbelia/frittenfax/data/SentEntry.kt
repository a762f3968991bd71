package com.obbelia.frittenfax.data

import com.obbelia.frittenfax.fritzbox.FaxFile

/** Ein Eintrag der Versandliste: ein Auftrag dieses Geräts oder eine Sendekopie der Box. */
sealed class SentEntry {
    /** Zeitpunkt für Sortierung und Gruppierung. */
    abstract val time: Long

    /** Stabiler Listenschlüssel. */
    abstract val key: String

    data class App(val job: FaxJob) : SentEntry() {
        // Finished jobs sort by their end, others by their creation.
        override val time: Long get() = if (job.finishedAt > 0) job.finishedAt else job.createdAt
        override val key: String get() = "app:${job.id}"
    }

    data class Box(val fax: FaxFile, val number: String?, val name: String) : SentEntry() {
        override val time: Long get() = fax.modified
        override val key: String get() = "box:${fax.name}"
    }
}

/** Filter der Versandliste. */
enum class SentFilter { ALL, WEEK, FAILED, BOX }
