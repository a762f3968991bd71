package com.obbelia.frittenfax.companion

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.phone.LocalNetworkAccess
import com.obbelia.frittenfax.send.FaxSender
import com.obbelia.frittenfax.send.JobText
import com.obbelia.frittenfax.send.JobTexts
import com.obbelia.frittenfax.send.SendResult
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Sends an outbox job to the paired PC: the PDF is uploaded once, then the phone polls the job
 * status on the PC until a terminal state.
 */
class CompanionFaxSender(
    context: Context,
    private val job: FaxJob,
    private val client: () -> CompanionClient = { com.obbelia.frittenfax.companion.Companion.client },
    private val target: suspend () -> CompanionTarget? = { com.obbelia.frittenfax.companion.Companion.currentTarget(context) },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val pollMs: Long = POLL_MS,
    private val noLocalNetwork: () -> Boolean = { LocalNetworkAccess.missing(context) },
) : FaxSender {

    private val app = context.applicationContext

    @Volatile
    private var cancelled = false

    @Volatile
    private var tgt: CompanionTarget? = null

    @Volatile
    private var pcId: String = job.pcJobId
    // Persisted before the status polling starts, so a known id resumes the poll instead of
    // uploading (and faxing) the PDF a second time.

    override fun cancel() {
        cancelled = true
        // Before the target or the PC id is known, cancel only sets the flag; send() deletes the PC
        // job once the upload has given its id, and the poll loop stops at its next check.
        val tgt = tgt ?: return
        val id = pcId.takeIf { it.isNotBlank() } ?: return
        // Best effort and bounded (5 s).
        runCatching {
            client().request(tgt, "DELETE", "faxes/$id", ByteArray(0), 5000)
        }
    }

    override fun send(number: String, pdf: File, onProgress: (String) -> Unit): SendResult {
        // Blocks the calling thread until the target is resolved.
        val tgt = runBlocking { target() }
            ?: return SendResult.Failed(JobTexts.of(R.string.send_pc_not_paired), false)
        // Stored for cancel(), which runs on another thread and needs the target to send the
        // DELETE.
        this.tgt = tgt
        val client = client()
        try {
            if (pcId.isBlank()) {
                onProgress(JobTexts.of(R.string.send_pc_uploading))
                val body = body(pdf).toByteArray()
                val id = client.request(tgt, "POST", "faxes", body, UPLOAD_TIMEOUT_MS)
                    .json().optString("id")
                // The id is stored before the blank check, so cancel() can delete the PC job as
                // soon as the PC has accepted it. A blank id leaves pcId blank, and the next send
                // uploads again.
                pcId = id
                if (id.isBlank()) return SendResult.Failed(JobTexts.of(R.string.send_pc_rejected), false)
                // Persist immediately: a later run must resume the poll instead of re-uploading the
                // PDF as a second fax.
                Outbox(app).update(job.id) { it.copy(pcJobId = pcId) }
                if (cancelled) cancel()
            }
            // Starts empty so the first poll always emits a phase text.
            var lastState = ""
            while (!cancelled) {
                val st = try {
                    client.request(tgt, "GET", "faxes/$pcId").json()
                } catch (e: CompanionException) {
                    if (e.kind == CompanionException.Kind.UNREACHABLE) {
                        // PC momentarily unreachable: keep polling, the job stays on the PC.
                        sleep(pollMs * 3)
                        continue
                    }
                    throw e
                }
                val state = st.optString("state")
                val pages = st.optInt("pages")
                val sent = st.optInt("sent_pages")
                when (state) {
                    "done" -> {
                        fetchReport(client, tgt)
                        // Falls back to the total page count when the PC reports no sent pages.
                        return SendResult.Sent(sent.takeIf { it > 0 } ?: pages)
                    }
                    "failed" -> {
                        fetchReport(client, tgt)
                        return SendResult.Failed(
                            JobTexts.of(R.string.send_pc_failed, JobText.Str(st.optString("message").ifBlank { "?" })),
                            false,
                            pages = sent,
                        )
                    }
                    "cancelled" -> return SendResult.Cancelled
                    // Phase text only once per state change; page progress on every poll.
                    "sending" -> if (pages > 0) {
                        // Shows the page being sent, capped at the total. With pages = 5, sent = 2
                        // shows "3 of 5", and sent = 5 stays at "5 of 5".
                        onProgress(JobTexts.of(R.string.send_pc_sending, JobText.Num((sent + 1).coerceAtMost(pages).toLong()), JobText.Num(pages.toLong())))
                    } else if (state != lastState) {
                        onProgress(JobTexts.of(R.string.send_pc_sending_start))
                    }
                    else -> if (state != lastState) onProgress(JobTexts.of(R.string.send_pc_queued))
                }
                lastState = state
                sleep(pollMs)
            }
            // Reports Cancelled locally without waiting for the PC to confirm the cancel.
            return SendResult.Cancelled
        } catch (e: CompanionException) {
            return when (e.kind) {
                // UNREACHABLE lands here only from the upload or the report path, because the poll
                // loop retries it. Either way the job can be retried.
                CompanionException.Kind.UNREACHABLE ->
                    // Recoverable waiting state; a retry resumes polling if the PC job id is known.
                    SendResult.Failed(waitingText(noLocalNetwork()), retryable = true, waitForPc = true)

                CompanionException.Kind.UNPAIRED -> SendResult.Failed(JobTexts.of(R.string.send_pc_not_paired), false)
                CompanionException.Kind.NEEDS_PRO -> SendResult.Failed(JobTexts.of(R.string.send_pc_needs_pro), false)
                // A 404 with a known id means the polled job is gone. A 404 during upload has a
                // blank pcId and is reported as a plain error.
                CompanionException.Kind.SERVER ->
                    if (e.status == 404 && pcId.isNotBlank()) {
                        // The PC no longer knows the job id.
                        SendResult.Failed(JobTexts.of(R.string.send_pc_unknown_job), false)
                    } else {
                        SendResult.Failed(JobTexts.of(R.string.send_pc_error, JobText.Num(e.status.toLong())), false)
                    }
                else -> SendResult.Failed(JobTexts.of(R.string.send_pc_error, JobText.Num(e.status.toLong())), false)
            }
        }
    }

    /** Job shape for the PC. Missing or empty PDF file = delivery without attachment. */
    internal fun body(pdf: File): String =
        bodyOf(job, pdf.takeIf { it.isFile && it.length() > 0 }?.readBytes())

    /** Best effort report copy — the send outcome is already decided. */
    private fun fetchReport(client: CompanionClient, tgt: CompanionTarget) {
        runCatching {
            val resp = client.request(tgt, "GET", "faxes/$pcId/report.pdf", ByteArray(0), UPLOAD_TIMEOUT_MS)
            // Returns from fetchReport, since runCatching is inline, so nothing is saved for a
            // non-PDF or empty body.
            if (resp.type != "pdf" || resp.body.isEmpty()) return
            val name = "report_${job.id}.pdf"
            File(Outbox.pdfDir(app), name).writeBytes(resp.body)
            // Only the file name is stored; the file lives in Outbox.pdfDir.
            Outbox(app).update(job.id) { it.copy(reportName = name) }
        }
    }

    companion object {
        const val POLL_MS = 3000L
        // Timeout for the PDF upload and the report download.
        const val UPLOAD_TIMEOUT_MS = 60_000

        /** Unreachable-PC wording, distinct when the local-network permission is missing. */
        fun waitingText(noLocalNetwork: Boolean): String =
            JobTexts.of(if (noLocalNetwork) R.string.send_pc_waiting_permission else R.string.send_pc_waiting)

        /** Job shape for the PDF bytes (null or empty bytes = without attachment). */
        fun bodyOf(job: FaxJob, pdfBytes: ByteArray?): String {
            val docs = JSONArray()
            // An empty documents array is still sent, so the PC gets a job without an attachment.
            if (pdfBytes != null && pdfBytes.isNotEmpty()) {
                docs.put(JSONObject().put("name", "fax.pdf").put("content", CompanionCrypto.b64u(pdfBytes)))
            }
            return JSONObject()
                .put("to", JSONArray().put(job.displayNumber))
                .put("name", job.recipientName)
                .put("documents", docs)
                .put("subject", job.subject)
                .put("text", job.pcNote)
                .put("profile", job.profileId)
                .put("cover", job.pcCoverWanted)
                .put("reference", job.id)
                .toString()
        }
    }
}
