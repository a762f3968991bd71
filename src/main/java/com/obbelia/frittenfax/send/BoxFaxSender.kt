package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.capi.FaxCall
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.fax.FaxTiff
import java.io.File

/**
 * Sends a fax through the CAPI interface of the box at [host].
 *
 * Wraps [FaxCall] and maps its Result/State onto [SendResult]. The raw call diagnostics
 * go only to faxtiff/last_call.log in the cache dir.
 */
class BoxFaxSender(context: Context, private val host: String, private val settings: FaxSettingsData) : FaxSender {
    /**
     * Holds the application context so a long send never keeps an Activity alive.
     */
    private val context = context.applicationContext

    /**
     * Both fields are volatile because cancel() can run on another thread while send() blocks.
     */
    @Volatile private var call: FaxCall? = null
    @Volatile private var cancelled = false

    /**
     * The flag covers the window before a call exists; call?.cancel() stops one already running.
     */
    override fun cancel() { cancelled = true; call?.cancel() }

    override fun send(number: String, pdf: File, onProgress: (String) -> Unit): SendResult {
        val tiff = File(context.cacheDir, "faxtiff/${pdf.nameWithoutExtension}.tif")
        val callLog = File(context.cacheDir, "faxtiff/last_call.log")
        // Creates the faxtiff directory for both the log and the converted TIFF.
        callLog.parentFile?.mkdirs()
        // Keep only the latest call's diagnostics.
        callLog.delete()
        try {
            if (cancelled) return SendResult.Cancelled
            onProgress(JobTexts.of(R.string.call_preparing))

            val pages = FaxTiff.fromPdf(pdf, tiff)
            // PDF conversion has no cancel hook, so the flag is checked again once it returns.
            if (cancelled) return SendResult.Cancelled

            val call = FaxCall(host, settings.controller)
            // Published before dialing so that cancel() can reach this call.
            this.call = call
            // A cancel between the check above and publishing found no call; checked again here.
            if (cancelled) return SendResult.Cancelled
            // Calling station in the T.30 header: explicit IDENT, else the calling number.
            val callingStation = settings.identNumber.ifEmpty { settings.callingNumber }
            val r = call.send(tiff, number, callingStation, settings.header, settings.ecmEnabled, settings.modems, settings.callingNumber,
                listener = object : FaxCall.Listener {
                    override fun onState(state: FaxCall.State, pagesSent: Int) {
                        when (state) {
                            FaxCall.State.DIALING -> onProgress(JobTexts.of(R.string.call_dialing, JobText.Str(number)))
                            FaxCall.State.CONNECTED -> onProgress(JobTexts.of(R.string.call_connected))
                            // Plural form is picked with at least 1, so a zero page count still
                            // formats.
                            FaxCall.State.SENDING -> onProgress(
                                JobTexts.encode(JobText.Plural("call_sending", pages.coerceAtLeast(1), listOf(JobText.Num(pagesSent.toLong()), JobText.Num(pages.toLong()))))
                            )
                            FaxCall.State.CONNECTING -> onProgress(JobTexts.of(R.string.call_connecting))
                            else -> {}
                        }
                    }
                    override fun onLog(line: String) {
                        // A failed log write is swallowed so that it cannot abort the call.
                        runCatching { callLog.appendText("$line\n") }
                    }
                })
            val info = CallInfo(r.remoteIdent, r.bitRate, r.seconds)
            return when {
                r.success -> SendResult.Sent(r.pages, info)
                // Checked only after success, so a completed call is always reported as Sent.
                r.state == FaxCall.State.CANCELLED -> SendResult.Cancelled
                else -> SendResult.Failed(
                    JobTexts.encode(CallFailure.reason(r)),
                    RetryPolicy.isRetryable(
                        isSipOutcome = false,
                        sipPermanent = false,
                        capiReason = r.capiReason,
                        sentPages = r.pages,
                        t30Result = r.t30Result,
                    ),
                    info,
                    r.pages,
                    noFax = RetryPolicy.isNoFax(r.t30Result),
                    // An ECM error only counts when ECM was enabled for this call.
                    ecmError = settings.ecmEnabled && RetryPolicy.isEcmError(r.t30Result),
                )
            }
        } finally {
            // Cleared so a later cancel() never touches a finished call.
            call = null
            // Runs on every exit, including early Cancelled returns and exceptions.
            tiff.delete()
        }
    }
}
