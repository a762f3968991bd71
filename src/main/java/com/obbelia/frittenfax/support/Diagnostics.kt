package com.obbelia.frittenfax.support

import android.content.Context
import android.os.Build
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.send.JobTexts
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/**
 * Der Diagnosebericht für den Support: App und Gerät, Ausgabe und Einstellungen (ohne Kennwörter,
 * wie sie der Aufrufer übergibt), die letzten Sendeaufträge und das Protokoll des letzten Anrufs.
 * Die Vorschau ist genau der Text, der in die ZIP-Datei geht.
 */
object Diagnostics {
    class Report(val supportId: String, val preview: String)

    /** Wie viele der neuesten Aufträge in den Bericht gehen. */
    private const val JOBS = 20

    /** Wie viele Zeilen vom Ende des Anrufprotokolls in den Bericht gehen. */
    private const val LOG_LINES = 200

    private val ID_TIME = DateTimeFormatter.ofPattern("yyMMdd-HHmm")
    private val JOB_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Kennung für Bericht und Support-Mail: Zeitpunkt und vier Zufallszeichen. */
    fun supportId(now: LocalDateTime): String =
        now.format(ID_TIME) + "-" + (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")

    /** Stellt den Bericht zusammen; liest Dateien, also nicht im Hauptthread aufrufen. */
    fun build(context: Context, settings: Map<String, Any?>): Report {
        val id = supportId(LocalDateTime.now())
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        val text = buildString {
            appendLine("Support-ID: $id")
            appendLine("App: ${context.packageName} $version")
            appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("Gerät: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine()
            appendLine("[Einstellungen]")
            settings.forEach { (key, value) -> appendLine("$key: $value") }
            appendLine()
            appendLine("[Sendeaufträge]")
            // Nummern, Namen und Betreff bleiben draußen: nur Zeit, Zustand und Statuszeile.
            val jobs = runCatching { Outbox(context).all() }.getOrDefault(emptyList())
                .sortedByDescending { it.createdAt }
                .take(JOBS)
            if (jobs.isEmpty()) appendLine("-")
            jobs.forEach { job ->
                appendLine(
                    "${time(job.createdAt)} ${job.state} Versuche ${job.attempts}/${job.maxAttempts}" +
                        " Seiten ${job.pages}/${job.pageCount} ${job.bitRate} bit/s ${JobTexts.render(context, job.message)}",
                )
            }
            appendLine()
            appendLine("[Letzter Anruf]")
            val log = File(context.cacheDir, "faxtiff/last_call.log")
            val lines = runCatching { log.readLines() }.getOrDefault(emptyList())
            if (lines.isEmpty()) appendLine("-")
            lines.takeLast(LOG_LINES).forEach { appendLine(it) }
        }
        return Report(id, text)
    }

    /** Schreibt den Bericht als ZIP in den Cache (für den FileProvider); ältere Berichte gehen. */
    fun writeZip(context: Context, report: Report): File {
        val dir = File(context.cacheDir, "support")
        dir.deleteRecursively()
        dir.mkdirs()
        val zip = File(dir, "diagnose-${report.supportId}.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("diagnose-${report.supportId}.txt"))
            out.write(report.preview.toByteArray())
            out.closeEntry()
        }
        return zip
    }

    private fun time(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(JOB_TIME)
}
