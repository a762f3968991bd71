package com.obbelia.frittenfax.phone

/** Ein Stand des Anrufs; [connectedAt] ist 0, solange (noch) nicht verbunden. */
data class CallStatus(
    val phase: CallPhase,
    val reason: EndReason? = null,
    /** SIP-Code des Endes, sonst 0. */
    val code: Int = 0,
    val connectedAt: Long = 0,
)
