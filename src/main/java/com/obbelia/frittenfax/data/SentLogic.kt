package com.obbelia.frittenfax.data

import com.obbelia.frittenfax.fax.FaxFileName
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fritzbox.FaxFile
import java.time.ZoneId

/**
 * Stellt die Versandliste aus den Jobs dieses Geräts und den Sendekopien der
 * Box zusammen und filtert sie.
 */
object SentLogic {

    /** Laufende Jobs zuerst, danach fertige Jobs und Sendekopien der Box,
     * jeweils neueste zuerst. Der Name einer Sendekopie kommt über die
     * normalisierte Absendernummer aus [names]. */
    fun entries(
        jobs: List<FaxJob>,
        boxCopies: List<FaxFile>,
        names: Map<String, String>,
    ): List<SentEntry> {
        val app = jobs.map { SentEntry.App(it) }
        val box = boxCopies.map {
            val sender = FaxFileName.senderNumber(it.name)
            SentEntry.Box(
                fax = it,
                number = sender,
                name = sender?.let { number -> FaxNumbers.normalize(number) }?.let(names::get).orEmpty(),
            )
        }
        // Laufendes nach oben, Fertiges dahinter.
        val (live, done) = app.partition { !it.job.state.isFinished() }
        // Running jobs are sorted separately, so a running job from 10:00 stays above a job that
        // finished at 12:00. Finished jobs and box copies are interleaved by time.
        return live.sortedByDescending { it.time } + (done + box).sortedByDescending { it.time }
    }

    fun apply(
        entries: List<SentEntry>,
        filter: SentFilter,
        query: String,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<SentEntry> {
        val weekStart = InboxLogic.weekStart(now, zone)
        val q = query.trim()
        // Numbers are matched only on digits, so the query "04 1" matches the number 0341-1. A
        // query with fewer than two digits never matches by number.
        val qDigits = q.filter(Char::isDigit)

        return entries.filter { entry ->
            when (filter) {
                SentFilter.ALL    -> {}
                // Ältere Einträge nur, solange ein Job noch läuft.
                SentFilter.WEEK   ->
                    if (entry.time < weekStart && (entry !is SentEntry.App || entry.job.state.isFinished())) return@filter false
                SentFilter.FAILED ->
                    if (entry !is SentEntry.App
                        || (entry.job.state != JobState.FAILED
                            && entry.job.state != JobState.CANCELLED)) return@filter false
                SentFilter.BOX    -> if (entry !is SentEntry.Box) return@filter false
            }

            // Nummernsuche erst ab zwei Ziffern.
            q.isEmpty() || when (entry) {
                is SentEntry.App -> {
                    val j = entry.job
                    // The text fields are searched case-insensitively with the trimmed query.
                    j.recipientName.contains(q, true)
                        || j.subject.contains(q, true)
                        || j.senderName.contains(q, true)
                        || (qDigits.length >= 2
                            && j.displayNumber.filter(Char::isDigit).contains(qDigits))
                }
                is SentEntry.Box ->
                    entry.name.contains(q, true)
                        || (qDigits.length >= 2
                            && entry.number?.filter(Char::isDigit)?.contains(qDigits) == true)
            }
        }
    }
}
