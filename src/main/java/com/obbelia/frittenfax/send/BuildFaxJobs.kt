package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.data.RecipientStore
import com.obbelia.frittenfax.data.SenderProfile
import com.obbelia.frittenfax.fax.FaxQuality
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Renders one PDF per destination (the cover sheet is personalised with that
 * destination's name) and returns the resulting jobs.
 */
internal fun buildFaxJobs(
    dials: List<String>,
    app: Context,
    prefix: String,
    draft: SendDraft,
    store: RecipientStore,
    covers: List<CoverSheet?>,
    pc: Boolean,
    docs: List<DraftDocument>,
    faxQuality: FaxQuality,
    subjectText: String,
    start: Long,
    scheduled: Boolean,
    pcProfileLabel: String,
    pcProfileId: String,
    pcCover: Boolean,
    pcText: String,
    settings: FaxSettingsData,
    sender: SenderProfile?,
): List<FaxJob> {
    // One stamp is shared by the whole batch, so names differ only by the 1-based index:
    // fax_<stamp>_1.pdf, fax_<stamp>_2.pdf.
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    // covers is read by the same index as dials, so it needs at least as many entries as dials.
    return dials.mapIndexed { index, dial ->
        val pdf = File(Outbox.pdfDir(app), "fax_${stamp}_${index + 1}.pdf")
        // The prefix-free number is used for the name lookup and display. Only non-PC jobs dial
        // the full string.
        val number = dial.removePrefix(prefix)
        val recipientName = draft.nameFor(number, store)
        // Personalise the cover with THIS destination's name.
        val coverFor = covers[index]?.copy(recipient = recipientName)
        // PC jobs ignore the cover sheet and pass pcCover on as a flag. With no documents, no PDF
        // is written, the page count is 1 and pdfName stays empty.
        if (pc) {
            val pages = if (docs.isEmpty()) 1
            else FaxPdfBuilder.build(app, docs, null, pdf, faxQuality)
            FaxJob(
                number = number,
                displayNumber = number,
                subject = subjectText,
                pageCount = pages,
                pdfName = if (docs.isEmpty()) "" else pdf.name,
                scheduledAt = start,
                isScheduled = scheduled,
                maxAttempts = 1,
                recipientName = recipientName,
            ).copy(
                senderName = pcProfileLabel,
                // PC-send jobs carry the "pc" route.
                route = "pc",
                profileId = pcProfileId, profileLabel = pcProfileLabel,
                pcCoverWanted = pcCover, pcNote = pcText,
            )
        } else {
            // Here the personalised cover is rendered into the PDF together with the documents.
            val pages = FaxPdfBuilder.build(app, docs, coverFor, pdf, faxQuality)
            // maxAttempts counts the first try plus retries, so retries = 2 gives 3 attempts.
            FaxJob(
                number = dial,
                displayNumber = number,
                subject = subjectText,
                pageCount = pages,
                pdfName = pdf.name,
                scheduledAt = start,
                isScheduled = scheduled,
                maxAttempts = settings.retries + 1,
                recipientName = recipientName,
            ).copy(
                senderName = sender?.name ?: "",
                senderIdent = sender?.ident ?: "",
                senderHeader = sender?.header ?: "",
                senderNumber = sender?.callingNumber ?: "",
            )
        }
    }
}
