package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ein Dokument, das als PDF-Anhang in eine Mail soll; [title] wird sein Dateiname. */
data class MailDocument(val file: File, val title: String)

/** Auftrag, eine Mail mit [documents] zu verfassen: [peer] ist die Gegenstelle, [time] der Zeitpunkt des Faxes. */
data class MailRequest(val documents: List<MailDocument>, val peer: String = "", val time: Long = 0L)

/**
 * Legt einen Entwurf im Mail-Postausgang an: die Dokumente als Anhänge, der
 * erste Titel als Betreff, Hinweis und Signatur aus den Einstellungen im Text.
 * Gibt die ID des Auftrags zurück, oder null, wenn keins der Dokumente lesbar ist.
 */
suspend fun openMailDraft(context: Context, req: MailRequest): String? = withContext(Dispatchers.IO) {
    val docs = req.documents.filter { it.file.canRead() }
    if (docs.isEmpty()) return@withContext null
    val outbox = MailOutbox(context)
    val prefs = MailPrefs(context).load()
    var job = outbox.create()
    for (doc in docs) {
        val name = doc.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { doc.file.nameWithoutExtension }
        job = outbox.addAttachment(job, "$name.pdf", doc.file)
    }
    val footer = prefs.footer
    outbox.save(job.copy(subject = docs.first().title, body = if (footer.isEmpty()) "" else "\n\n$footer")).id
}
