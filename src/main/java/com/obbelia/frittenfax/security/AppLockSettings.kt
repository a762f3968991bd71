package com.obbelia.frittenfax.security

/**
 * Einstellungen der App-Sperre: an/aus, Sperre nach [timeoutMinutes] im Hintergrund (0 = sofort),
 * App in „Letzte Apps“ verbergen, Absender in Benachrichtigungen, Widget und Verknüpfungen
 * verbergen.
 */
data class AppLockSettings(
    val enabled: Boolean = false,
    val timeoutMinutes: Int = 0,
    val hideRecents: Boolean = false,
    val hideSender: Boolean = false,
) {
    companion object {
        /** Die wählbaren Zeiten in Minuten, in der Reihenfolge der Chips. */
        val TIMEOUTS = listOf(0, 1, 5, 15, 60)
    }
}
