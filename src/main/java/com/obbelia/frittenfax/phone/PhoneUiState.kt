package com.obbelia.frittenfax.phone

/** Der Anruf, wie der Telefon-Bildschirm ihn zeigt. */
data class PhoneUiState(
    val number: String,
    val name: String,
    val route: PhoneRoute,
    val phase: CallPhase = CallPhase.CONNECTING,
    val reason: EndReason? = null,
    val code: Int = 0,
    /** Zeitpunkt der Verbindung (ms), 0 solange nicht verbunden. */
    val connectedAt: Long = 0,
    /** Zeitpunkt des Endes (ms), 0 solange der Anruf läuft. */
    val endedAt: Long = 0,
)
