/*
 * Turns call phases, end reasons and routes into string resource ids for the UI to show. phase
 * hands an ended call to reason, so an ended call's label says why it ended.
 */
package com.obbelia.frittenfax.phone

import androidx.annotation.StringRes
import com.obbelia.frittenfax.R

/** How a call's state turns into text. */
object PhoneTexts {
    @StringRes
    fun phase(s: PhoneUiState): Int = when (s.phase) {
        CallPhase.CONNECTING -> R.string.phone_connecting
        CallPhase.DIALING -> R.string.phone_dialing
        CallPhase.RINGING -> R.string.phone_ringing
        CallPhase.ACTIVE -> R.string.phone_active
        // Text for an ended call depends entirely on s.reason, null included.
        CallPhase.ENDED -> reason(s.reason)
    }

    /**
     * Because this when is used as a value over EndReason, adding an enum constant breaks
     * compilation until it gets a string here.
     */
    @StringRes
    fun reason(reason: EndReason?): Int = when (reason) {
        // A missing reason gets the same text as an ordinary hangup.
        null, EndReason.HANGUP -> R.string.phone_end_hangup
        EndReason.REMOTE_HANGUP -> R.string.phone_end_remote

        EndReason.BUSY -> R.string.phone_end_busy
        EndReason.NO_ANSWER -> R.string.phone_end_no_answer
        EndReason.REJECTED -> R.string.phone_end_rejected

        EndReason.BAD_NUMBER -> R.string.phone_end_bad_number
        EndReason.UNREACHABLE -> R.string.phone_end_unreachable

        EndReason.NO_BOX -> R.string.phone_end_no_box
        EndReason.AUTH -> R.string.phone_end_auth

        EndReason.NO_SERVER -> R.string.phone_end_no_server
        EndReason.NO_CODEC -> R.string.phone_end_no_codec
        EndReason.NO_MIC -> R.string.phone_end_no_mic
        EndReason.NOT_LOCAL -> R.string.phone_end_not_local
        EndReason.TLS -> R.string.phone_end_tls

        EndReason.NO_ENCRYPTION -> R.string.phone_end_no_encryption

        EndReason.ERROR -> R.string.phone_end_error
    }

    /**
     * Every PhoneRoute constant must map to a label here.
     */
    @StringRes
    fun route(r: PhoneRoute): Int = when (r) {
        PhoneRoute.BOX -> R.string.phone_route_box
        PhoneRoute.SIP -> R.string.phone_route_sip
        PhoneRoute.DEMO -> R.string.phone_route_demo
    }
}
