/*
 * Turns a failed fax call result or a SIP response code into a JobText naming a user-facing string
 * resource, attaching the raw number where no mapping fits. reason picks by priority: cancellation
 * first, then a positive T.30 result, then a mapped CAPI reason, then any nonzero CAPI reason
 * shown raw, else unknown; describe renders that choice with a Context.
 */
package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.capi.FaxCall

/** User-facing text for a failed [FaxCall.Result] — CAPI reason plus T.30 outcome. */
object CallFailure {
    /**
     * Goes through reason, so the rendered text always matches the reason a caller would store.
     */
    fun describe(context: Context, r: FaxCall.Result): String =
        JobTexts.render(context, reason(r))

    fun reason(r: FaxCall.Result): JobText = when {
        // User hang-up.
        r.state == FaxCall.State.CANCELLED -> JobTexts.res(R.string.call_cancelled)
        else -> {
            // Computed before the branch but only used when t30Result is zero or negative; e.g.
            // t30Result 0 with capiReason 13461 gives call_reason_rejected.
            val capiRes = reasonRes(r.capiReason)
            when {
                // T.30 outcome takes precedence; the code is shown as reference.
                r.t30Result > 0 -> JobTexts.res(R.string.call_t30_failed, JobTexts.res(t30Res(r.t30Result)), JobText.Num(r.t30Result.toLong()))
                capiRes != null -> JobTexts.res(capiRes)
                // Nonzero but unmapped reasons land here; e.g. 12345 yields call_reason_other
                // carrying 12345.
                r.capiReason != 0 -> JobTexts.res(R.string.call_reason_other, JobText.Num(r.capiReason.toLong()))
                else -> JobTexts.res(R.string.call_reason_unknown)
            }
        }
    }

    /**
     * User-facing text for a failing SIP response code. Unmapped codes show the raw code.
     */
    fun sipReason(code: Int): JobText = when (code) {
        401, 403, 407 -> JobTexts.res(R.string.call_sip_auth)
        404, 484, 604 -> JobTexts.res(R.string.call_sip_bad_number)
        486, 600 -> JobTexts.res(R.string.call_reason_busy)
        408, 480, 487 -> JobTexts.res(R.string.call_sip_no_answer)
        488 -> JobTexts.res(R.string.call_sip_no_codec)
        503 -> JobTexts.res(R.string.call_sip_unavailable)
        // Code 0 shows the no-answer text instead of the raw-code fallback.
        0 -> JobTexts.res(R.string.call_sip_no_answer)
        else -> JobTexts.res(R.string.call_sip_other, JobText.Num(code.toLong()))
    }

    /** T.30 result code → user-facing reason. */
    internal fun t30Res(code: Int) = when (code) {
        // Codes outside every list here and outside 41..47 fall to t30_other.
        1, 2, 3 -> R.string.t30_no_fax
        4, 5, 13, 15, 16, 18, 21, 22, 48 -> R.string.t30_transmission
        6, 14, 20 -> R.string.t30_training
        8, 9, 10, 11, 12, 17, 19 -> R.string.t30_incompatible
        49 -> R.string.t30_dropped
        in 41..47 -> R.string.t30_document
        else -> R.string.t30_other
    }

    /** CAPI disconnect reason → user-facing reason, or null if unmapped. */
    private fun reasonRes(capi: Int): Int? = when (capi) {
        // Returns null for unmapped codes, which makes reason fall back to showing the raw number.
        13446, 13448 -> R.string.call_reason_busy
        13447 -> R.string.call_reason_no_answer
        13458, 13459 -> R.string.call_reason_no_answer
        13457 -> R.string.call_reason_busy
        13461 -> R.string.call_reason_rejected
        13443 -> R.string.call_reason_rejected
        13474 -> R.string.call_reason_busy
        13450, 13481, 13442 -> R.string.call_reason_unreachable
        13462, 13441 -> R.string.call_reason_number
        13060 -> R.string.call_reason_remote_hangup
        0x100B -> R.string.call_reason_no_box
        13057, 13058, 13059 -> R.string.call_reason_protocol
        else -> null
    }
}
