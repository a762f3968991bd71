package com.obbelia.frittenfax.phone

/** Empfängt die Stände und Protokollzeilen eines [VoiceCall]. */
interface CallListener {
    fun onStatus(status: CallStatus)
    fun onLog(line: String)
}
