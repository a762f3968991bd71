package com.obbelia.frittenfax.mail

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Der Mail-Postausgang auf der Platte: je Auftrag ein Ordner mit `job.json`
 * und den Anhangdateien. Alle Zugriffe blockieren (Aufrufer wählen den Thread)
 * und laufen unter einer prozessweiten Sperre.
 */
class MailOutbox(context: Context) {

    private val root = File(context.applicationContext.filesDir, "mail_outbox")

    private fun dir(id: String) = File(root, id)
    private fun jobFile(id: String) = File(dir(id), JOB_FILE)

    /** Alle Aufträge, neueste zuerst. */
    fun all(): List<MailJob> = synchronized(LOCK) {
        root.listFiles()?.mapNotNull { read(it.name) }?.sortedByDescending { it.created } ?: emptyList()
    }

    fun load(id: String): MailJob? = synchronized(LOCK) { read(id) }

    /** Neuer, leerer Entwurf. */
    fun create(): MailJob = save(MailJob(id = UUID.randomUUID().toString()))

    fun save(job: MailJob): MailJob = synchronized(LOCK) {
        dir(job.id).mkdirs()
        val tmp = File(dir(job.id), "$JOB_FILE.tmp")
        tmp.writeText(job.toJson().toString())
        tmp.renameTo(jobFile(job.id))
        job
    }

    /** Speichert nur, wenn der Auftrag noch existiert; sonst null. */
    fun saveExisting(job: MailJob): MailJob? = synchronized(LOCK) {
        if (jobFile(job.id).exists()) save(job) else null
    }

    /** Speichert den bearbeiteten Entwurf, solange er (noch) ein Entwurf ist. */
    fun saveDraft(job: MailJob): MailJob? = synchronized(LOCK) {
        val stored = read(job.id)
        if (stored == null || stored.state == MailState.DRAFT) save(job.copy(state = MailState.DRAFT)) else null
    }

    /** Kopiert [source] als Anhang [name] in den Ordner des Auftrags. */
    fun addAttachment(job: MailJob, name: String, source: File): MailJob = synchronized(LOCK) {
        dir(job.id).mkdirs()
        val fileName = UUID.randomUUID().toString() + "." + name.substringAfterLast('.', "bin")
        val target = File(dir(job.id), fileName)
        source.copyTo(target, overwrite = true)
        job.copy(attachments = job.attachments + MailAttachment(name, fileName, target.length()))
    }

    fun file(job: MailJob, attachment: MailAttachment): File = File(dir(job.id), attachment.file)

    /**
     * Übernimmt einen wartenden Auftrag zum Senden (Versuch [attempt]).
     * null: nicht (mehr) zu versenden.
     */
    fun beginSending(id: String, attempt: Int): MailJob? = synchronized(LOCK) {
        val job = read(id) ?: return null
        // SENDING: ein abgebrochener Lauf desselben Auftrags wird fortgesetzt.
        if (job.state != MailState.QUEUED && job.state != MailState.SENDING) return null
        save(job.copy(state = MailState.SENDING, attempt = attempt))
    }

    /** Ein unterbrochener Versand wartet wieder. */
    fun backToQueue(id: String) {
        synchronized(LOCK) {
            val job = read(id) ?: return
            if (job.state == MailState.SENDING) save(job.copy(state = MailState.QUEUED))
        }
        MailLive.changed()
    }

    /** Entfernt die Anhangdateien eines versandten Auftrags; die Liste der Namen bleibt. */
    fun removeFiles(job: MailJob): MailJob? = synchronized(LOCK) {
        job.attachments.forEach { file(job, it).delete() }
        read(job.id)
    }

    fun delete(id: String) {
        synchronized(LOCK) { dir(id).deleteRecursively() }
        MailLive.changed()
    }

    fun clear() {
        synchronized(LOCK) { root.deleteRecursively() }
        MailLive.changed()
    }

    /**
     * Aufräumen: Ordner ohne lesbaren Auftrag, versandte Aufträge nach
     * [KEEP_SENT_MS] und leere Entwürfe nach einem Tag entfernen.
     */
    fun cleanup() {
        val now = System.currentTimeMillis()
        synchronized(LOCK) {
            root.listFiles()?.forEach { d ->
                val job = read(d.name)
                val drop = when {
                    job == null -> now - d.lastModified() > DAY_MS
                    job.state == MailState.SENT -> now - job.sent > KEEP_SENT_MS
                    job.state == MailState.DRAFT -> job.attachments.isEmpty() && job.to.isEmpty() &&
                        job.subject.isBlank() && job.body.isBlank() && now - job.created > DAY_MS
                    else -> false
                }
                if (drop) d.deleteRecursively()
            }
        }
    }

    private fun read(id: String): MailJob? = runCatching {
        MailJob.fromJson(JSONObject(jobFile(id).readText()))
    }.getOrNull()

    private companion object {
        const val JOB_FILE = "job.json"
        const val DAY_MS = 24L * 60 * 60 * 1000
        const val KEEP_SENT_MS = 7 * DAY_MS
        val LOCK = Any()
    }
}
