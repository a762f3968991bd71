package com.obbelia.frittenfax.send

/** Ausgang eines Versandversuchs. [Failed.reason] ist eine kodierte Statuszeile (JobTexts). */
sealed class SendResult {
    data class Sent(val pages: Int, val info: CallInfo = CallInfo()) : SendResult()

    object Cancelled : SendResult()

    data class Failed(
        val reason: String,
        val retryable: Boolean,
        val info: CallInfo = CallInfo(),
        val pages: Int = 0,
        val noFax: Boolean = false,
        val ecmError: Boolean = false,
        val waitForPc: Boolean = false,
    ) : SendResult()
}

/** Verbindungsdaten eines Anrufs: Gegenstelle, Bitrate, Dauer, Übertragungsweg. */
data class CallInfo(
    val remoteIdent: String = "",
    val bitRate: Int = 0,
    val seconds: Int = 0,
    val media: String = "",
)
