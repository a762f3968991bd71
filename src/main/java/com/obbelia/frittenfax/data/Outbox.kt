/*
 * Keeps a queue of fax send jobs as one JSON array file in the app's files directory, with each
 * job's PDF and report stored under pdfDir. Every write goes through change, which reads the whole
 * file under a lock shared by all Outbox instances, applies a transform, writes only if the list
 * differs and then bumps the changes counter. wakeWaitingJobs and recoveredJob are pure state
 * steps used by wakeWaiting and recoverInterrupted. Files of removed or purged jobs are deleted
 * after the lock is released.
 */
package com.obbelia.frittenfax.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Markiert alle auf eine bestimmte Nachricht wartenden Jobs als "jetzt sofort
 * faellig".
 */
fun wakeWaitingJobs(jobs: List<FaxJob>, message: String, now: Long): List<FaxJob> =
    jobs.map { job ->
        if (job.state == JobState.WAITING && job.message == message) {
            // Setting nextAttemptAt to now lets nextDue pick the job on its next call, because it
            // selects jobs whose nextAttemptAt is at or before now; jobs in other states or
            // waiting on other messages come back unchanged.
            job.copy(nextAttemptAt = now)
        } else {
            job
        }
    }

/**
 * Was mit einem haengengebliebenen Job geschieht: PC-Jobs warten erneut, ohne
 * den letzten Versuch mitzuzaehlen; andere warten erneut, solange Versuche
 * uebrig sind, und gelten danach als fehlgeschlagen.
 */
fun recoveredJob(job: FaxJob, now: Long): FaxJob = when {
    // Attempts zurueckdrehen, damit der haengengebliebene Versuch nicht zaehlt.
    job.viaPc -> job.copy(
        state = JobState.WAITING,
        attempts = (job.attempts - 1).coerceAtLeast(0),
        nextAttemptAt = now,
    )
    // With attempts 2 and maxAttempts 3 the job waits again; with attempts 3 it fails and gets
    // finishedAt set to now. The attempt counter is left as it is in both cases.
    job.attempts < job.maxAttempts -> job.copy(state = JobState.WAITING, nextAttemptAt = now)
    else -> job.copy(state = JobState.FAILED, finishedAt = now)
}

/**
 * Die Warteschlange der Faxaufträge, als JSON-Liste in den App-Dateien; die PDFs
 * der Aufträge liegen in [pdfDir]. Jede Änderung zählt [changes] hoch.
 */
class Outbox(context: Context) {

    private val app = context.applicationContext
    /**
     * Both this file and pdfDir resolve against the filesDir of the kept application context.
     */
    private val file = File(app.filesDir, "outbox.json")

    /**
     * Every call reads and parses the file again; nothing is cached in memory.
     */
    fun all(): List<FaxJob> = synchronized(LOCK) { read() }

    fun get(id: String): FaxJob? = all().firstOrNull { it.id == id }

    fun add(jobs: List<FaxJob>) = change { it + jobs }

    /** Ändert einen Auftrag; null, wenn es ihn nicht (mehr) gibt. */
    fun update(id: String, transform: (FaxJob) -> FaxJob): FaxJob? {
        // Stays null if no id matches, and then change sees an equal list and neither writes nor
        // signals. If transform returns an equal job, the job is still returned but nothing is
        // written.
        var updated: FaxJob? = null
        change { jobs ->
            jobs.map { job ->
                if (job.id == id) transform(job).also { updated = it } else job
            }
        }
        return updated
    }

    /** Entfernt einen Auftrag samt PDF und Bericht. */
    fun remove(id: String) {
        var removed: FaxJob? = null
        // The also call records each matching job while filterNot drops it.
        change { jobs -> jobs.filterNot { (it.id == id).also { hit -> if (hit) removed = it } } }
        // The files are deleted outside the lock, and only if a job was actually removed.
        removed?.let(::deleteFiles)
    }

    fun clear() {
        synchronized(LOCK) {
            file.delete()
            pdfDir(app).deleteRecursively()
        }
        // Signals even when the queue was already empty.
        changed()
    }

    /** Aufträge, die beim Senden hängen blieben (Prozess beendet), werden neu eingeordnet. */
    fun recoverInterrupted() {
        // Taken once, so all recovered jobs share the same nextAttemptAt.
        val now = System.currentTimeMillis()
        change { jobs -> jobs.map { if (it.state == JobState.SENDING) recoveredJob(it, now) else it } }
    }

    /** Entfernt fertige Aufträge, die älter als [KEEP_DAYS] Tage sind, samt ihren Dateien. */
    fun purgeOld(now: Long = System.currentTimeMillis()) {
        // 90 days times 86,400,000 ms gives 7,776,000,000 ms, which needs Long arithmetic; the 24L
        // literal forces it.
        val cutoff = now - KEEP_DAYS * 24L * 60 * 60 * 1000
        val old = mutableListOf<FaxJob>()
        change { jobs ->
            jobs.filterNot { job ->
                (job.state.isFinished() && job.finishedAt in 1 until cutoff).also { if (it) old += job }
            }
        }
        old.forEach(::deleteFiles)
    }

    /** Der nächste fällige wartende Auftrag, der [filter] erfüllt; der älteste zuerst. */
    fun nextDue(now: Long, filter: (FaxJob) -> Boolean = { true }): FaxJob? =
        all().filter { it.state == JobState.WAITING && it.nextAttemptAt <= now && filter(it) }
            .minByOrNull { it.nextAttemptAt }

    /** Macht alle auf [message] wartenden Aufträge sofort fällig. */
    fun wakeWaiting(message: String, now: Long = System.currentTimeMillis()) =
        change { wakeWaitingJobs(it, message, now) }

    private fun deleteFiles(job: FaxJob) {
        // An empty name would resolve to the directory itself, so it is skipped.
        if (job.pdfName.isNotEmpty()) File(pdfDir(app), job.pdfName).delete()
        if (job.reportName.isNotEmpty()) File(pdfDir(app), job.reportName).delete()
    }

    private fun change(transform: (List<FaxJob>) -> List<FaxJob>) {
        synchronized(LOCK) {
            // Read, transform and write happen inside one lock, so concurrent changes cannot
            // overwrite each other's results.
            val before = read()
            val after = transform(before)
            // This return leaves change entirely, so changed() is also skipped when nothing
            // differs.
            if (after == before) return
            write(after)
        }
        changed()
    }

    private fun read(): List<FaxJob> {
        // A missing or malformed file counts as an empty queue.
        val array = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return emptyList()
        // Entries that are not objects, or that fromJson rejects, are silently dropped.
        return (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let(::fromJson) }
    }

    private fun write(jobs: List<FaxJob>) {
        val array = JSONArray()
        jobs.forEach { array.put(toJson(it)) }
        // The full text is written to a side file first and then renamed over the queue, so a
        // reader never parses a half-written file.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(array.toString())
        tmp.renameTo(file)
    }

    companion object {
        /**
         * Lives in the companion so that every Outbox instance in the process synchronizes on the
         * same object.
         */
        private val LOCK = Any()

        /** Fertige Aufträge bleiben so viele Tage im Protokoll. */
        private const val KEEP_DAYS = 90

        /**
         * The value only signals that something changed; observers re-read the queue through
         * all().
         */
        private val _changes = MutableStateFlow(0L)

        /** Wird bei jeder Änderung hochgezählt. */
        val changes: StateFlow<Long> = _changes

        private fun changed() {
            _changes.update { it + 1 }
        }

        /**
         * Calls mkdirs every time, so the directory exists again even after clear deleted it.
         */
        fun pdfDir(context: Context): File = File(context.filesDir, "outbox").apply { mkdirs() }

        private fun toJson(j: FaxJob): JSONObject = JSONObject()
            .put("id", j.id).put("number", j.number).put("displayNumber", j.displayNumber)
            .put("recipientName", j.recipientName).put("subject", j.subject)
            .put("pageCount", j.pageCount).put("pdfName", j.pdfName)
            .put("createdAt", j.createdAt).put("scheduledAt", j.scheduledAt)
            .put("isScheduled", j.isScheduled).put("state", j.state.name)
            .put("attempts", j.attempts).put("maxAttempts", j.maxAttempts).put("message", j.message)
            .put("lastAttemptAt", j.lastAttemptAt).put("nextAttemptAt", j.nextAttemptAt)
            .put("finishedAt", j.finishedAt).put("pages", j.pages)
            .put("remoteIdent", j.remoteIdent).put("seconds", j.seconds).put("bitRate", j.bitRate)
            .put("media", j.media).put("reportName", j.reportName).put("noFaxRetries", j.noFaxRetries)
            .put("ecmOff", j.ecmOff).put("senderName", j.senderName).put("senderIdent", j.senderIdent)
            .put("senderHeader", j.senderHeader).put("senderNumber", j.senderNumber)
            .put("route", j.route).put("profileId", j.profileId).put("profileLabel", j.profileLabel)
            .put("pcCoverWanted", j.pcCoverWanted).put("pcNote", j.pcNote).put("pcJobId", j.pcJobId)

        private fun fromJson(o: JSONObject): FaxJob? {
            // A blank or missing id makes the entry invalid, and read skips it.
            val id = o.optString("id").ifBlank { return null }
            return FaxJob(
                id = id,
                number = o.optString("number"),
                displayNumber = o.optString("displayNumber"),
                recipientName = o.optString("recipientName"),
                subject = o.optString("subject"),
                pageCount = o.optInt("pageCount"),
                pdfName = o.optString("pdfName"),
                createdAt = o.optLong("createdAt"),
                scheduledAt = o.optLong("scheduledAt"),
                isScheduled = o.optBoolean("isScheduled"),
                state = runCatching { JobState.valueOf(o.optString("state")) }.getOrDefault(JobState.FAILED),
                attempts = o.optInt("attempts"),
                maxAttempts = o.optInt("maxAttempts", 1),
                message = o.optString("message"),
                lastAttemptAt = o.optLong("lastAttemptAt"),
                nextAttemptAt = o.optLong("nextAttemptAt"),
                finishedAt = o.optLong("finishedAt"),
                pages = o.optInt("pages"),
                remoteIdent = o.optString("remoteIdent"),
                seconds = o.optInt("seconds"),
                bitRate = o.optInt("bitRate"),
                media = o.optString("media"),
                reportName = o.optString("reportName"),
                noFaxRetries = o.optInt("noFaxRetries"),
                ecmOff = o.optBoolean("ecmOff"),
                senderName = o.optString("senderName"),
                senderIdent = o.optString("senderIdent"),
                senderHeader = o.optString("senderHeader"),
                senderNumber = o.optString("senderNumber"),
                route = o.optString("route"),
                profileId = o.optString("profileId"),
                profileLabel = o.optString("profileLabel"),
                pcCoverWanted = o.optBoolean("pcCoverWanted"),
                pcNote = o.optString("pcNote"),
                pcJobId = o.optString("pcJobId"),
            )
        }
    }
}
