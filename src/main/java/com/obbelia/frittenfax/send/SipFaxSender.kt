/*
 * Sends one fax over SIP. The PDF is rendered to a TIFF in the cache, a user agent registers and
 * places an outgoing call, and send waits while the call is CALLING or RINGING. It then hands the
 * connected call to SipFaxSession and maps the session outcome to a SendResult. The cancelled flag
 * and the current call are shared with cancel(), which may run on another thread, hence @Volatile.
 * Lines from the agent, the call events and the session all go to last_call.log, and the finally
 * block clears the call, stops the agent and deletes the TIFF on every exit path.
 */
package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fax.FaxTiff
import com.obbelia.frittenfax.fax.NativeFax
import com.obbelia.frittenfax.fax.SipFaxConfig
import com.obbelia.frittenfax.fax.SipFaxSession
import com.obbelia.frittenfax.fax.sipDnsServers
import com.obbelia.frittenfax.phone.SipCall
import com.obbelia.frittenfax.phone.SipUserAgent
import java.io.File

/**
 * SIP-Fax-Versand: eigenes SIP-Konto (REGISTER), je Auftrag ein ausgehender
 * Anruf, dann T.38 oder Inband-Fax je nach [SipFaxConfig.t38].
 */
class SipFaxSender(
    context: Context,
    private val settings: FaxSettingsData,
    private val config: SipFaxConfig,
    private val password: String,
    private val makeAgent: (SipFaxConfig, String, (String) -> Unit) -> SipUserAgent = { c, pw, log ->
        SipUserAgent(c.account(pw), { sipDnsServers(context) }, log = log)
    },
) : FaxSender {
    private val context = context.applicationContext
    // Stays true once cancel() has run; send checks it before each stage, in the ring loop and,
    // through isCancelled, inside the session.
    @Volatile private var cancelled = false
    // Holds the call only from placeCall until the finally block, so cancel() can hang it up; the
    // safe call makes cancel a no-op while it is null.
    @Volatile private var call: SipCall? = null

    override fun cancel() {
        cancelled = true
        call?.hangup()
    }

    override fun send(number: String, pdf: File, onProgress: (String) -> Unit): SendResult {
        // The TIFF is named after the PDF and is deleted in the finally block.
        val out = File(context.cacheDir, "faxtiff/${pdf.nameWithoutExtension}.tif")
        // Diagnoseprotokoll des aktuellen Anrufs; ein neuer Auftrag beginnt mit
        // einer frischen Datei.
        val lastCallLog = File(context.cacheDir, "faxtiff/last_call.log").also {
            it.parentFile?.mkdirs()
            it.delete()
        }
        val startedAt = System.currentTimeMillis()
        var agent: SipUserAgent? = null
        try {
            if (cancelled) return SendResult.Cancelled
            onProgress(JobTexts.of(R.string.call_preparing))
            val pages = FaxTiff.fromPdf(pdf, out)
            if (cancelled) return SendResult.Cancelled

            onProgress(JobTexts.of(R.string.call_sip_registering))
            val ua = makeAgent(config, password) { log(lastCallLog, it) }.also { agent = it }
            // On failure the agent's regCode is used when positive, otherwise 503 if start fails
            // and 408 if registration takes over 10 s; regCode 0 after a timed-out wait gives
            // failed(408).
            if (!ua.start()) return failed(ua.regCode.takeIf { it > 0 } ?: 503)
            if (!ua.waitRegistered(10_000)) return failed(ua.regCode.takeIf { it > 0 } ?: 408)

            val callee = FaxNumbers.forSip(number, settings.dialPrefix)
            onProgress(JobTexts.of(R.string.call_dialing, JobText.Str(callee)))
            val mediaCall = ua.placeCall(callee, t38 = config.t38).also { call = it }

            var ringing = false
            val ringStart = System.currentTimeMillis()
            // Polls every 50 ms while the call is CALLING or RINGING and drains its events into
            // the log; any other state leaves the loop.
            while (true) {
                if (mediaCall.state == SipCall.State.CALLING || mediaCall.state == SipCall.State.RINGING) {
                    while (true) mediaCall.events.poll()?.also { log(lastCallLog, it) }
                        ?: break
                    if (cancelled) {
                        mediaCall.hangup()
                        return SendResult.Cancelled
                    }
                    // The flag makes the ringing message appear only once.
                    if (mediaCall.state == SipCall.State.RINGING && !ringing) {
                        ringing = true
                        onProgress(JobTexts.of(R.string.call_sip_ringing, JobText.Str(callee)))
                    }
                    // Counted from dialing rather than from the first ring, so 90 s covers setup
                    // plus ringing.
                    if (System.currentTimeMillis() - ringStart > RING_TIMEOUT_MS) {
                        mediaCall.hangup()
                        return failed(408)
                    }
                    Thread.sleep(50)
                    continue
                }
                break
            }
            // Ereignisse, die zwischen letzter Warteschleife und Verbindungsaufbau
            // anfielen.
            while (true) mediaCall.events.poll()?.also { log(lastCallLog, it) } ?: break
            // Any state other than CONNECTED, such as a rejected call, fails with the call's SIP
            // code unless cancellation caused it.
            if (mediaCall.state != SipCall.State.CONNECTED) {
                return if (cancelled) SendResult.Cancelled else failed(mediaCall.code)
            }
            onProgress(JobTexts.of(R.string.call_connected))

            // Holds the last reported page, so progress is emitted once per page change rather
            // than on every callback.
            var shown = -1
            val result = SipFaxSession(
                call = mediaCall,
                caller = true,
                tiffFile = out,
                // Bevorzugt die (eigene) Fax-Kennung; fehlt sie, der
                // Telefon-Absender.
                ident = settings.identNumber.ifEmpty { settings.callingNumber },
                headerText = settings.header,
                ecm = settings.ecmEnabled,
                modems = settings.modems,
                log = { log(lastCallLog, it) },
                isCancelled = { cancelled },
                timeoutSeconds = 30,
            ) { page, _ ->
                if (page != shown) {
                    shown = page
                    // The plural count is kept at 1 or more, so an empty page count still picks a
                    // form.
                    onProgress(JobTexts.encode(JobText.Plural("call_sending", pages.coerceAtLeast(1),
                        listOf(JobText.Num(page.toLong()), JobText.Num(pages.toLong())))))
                }
            }.run()
            val protocol = if (result.usedT38) "T.38" else "G.711"
            log(lastCallLog, "Übertragen per $protocol")
            val info = CallInfo(
                remoteIdent = result.remoteIdent,
                bitRate = result.bitRate,
                seconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt(),
                media = protocol,
            )

            // Order matters: cancellation beats success, a finished run with result 0 is success,
            // then a timeout, then a T.30 failure code. Anything else means the session never
            // finished, so the call's SIP code is reported, retryable only if no page was sent.
            return when {
                cancelled -> SendResult.Cancelled
                result.done && result.result == 0 -> SendResult.Sent(result.pages, info)
                result.timedOut -> SendResult.Failed(
                    JobTexts.encode(JobTexts.res(R.string.call_sip_timeout)), false,
                    info, result.pages,
                )
                result.done -> SendResult.Failed(
                    JobTexts.encode(JobTexts.res(
                        R.string.call_t30_failed,
                        JobTexts.res(CallFailure.t30Res(result.result)),
                        JobText.Num(result.result.toLong()),
                    )),
                    retryable = RetryPolicy.isRetryable(false, false, 0, result.pages, result.result),
                    info = info,
                    pages = result.pages,
                    noFax = RetryPolicy.isNoFax(result.result),
                    // Nur bei tatsächlich aktivem ECM.
                    ecmError = settings.ecmEnabled && RetryPolicy.isEcmError(result.result),
                ).also { log(lastCallLog, "T.30: ${NativeFax.completionText(result.result)}") }
                else -> SendResult.Failed(
                    JobTexts.encode(CallFailure.sipReason(mediaCall.code)),
                    retryable = result.pages == 0,
                    info = info,
                    pages = result.pages,
                )
            }
        } finally {
            // Cleared first, so a later cancel() finds no call to hang up.
            call = null
            agent?.stop(2000)
            out.delete()
        }
    }

    /** Zeile ins Anruf-Protokoll (bleibt sichtbar, scheitert der Versand). */
    private fun log(file: File, line: String) {
        // Write errors are swallowed, so logging never interrupts a send.
        runCatching { file.appendText(line + "\n") }
    }

    // Used for failures before the session starts, with retryability judged from the SIP code
    // alone.
    private fun failed(code: Int): SendResult.Failed =
        SendResult.Failed(JobTexts.encode(CallFailure.sipReason(code)), RetryPolicy.isSipRetryable(code))

    companion object {
        const val RING_TIMEOUT_MS = 90_000L
    }
}
