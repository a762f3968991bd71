package com.obbelia.frittenfax.license

/**
 * Was ein Lizenzschlüssel sagt und ob er gilt. Ohne Schlüssel: ungültig mit [LicenseReason.MISSING].
 * Auch ein abgelehnter Schlüssel behält die gelesenen Angaben (Nummer, Kunde), damit sie angezeigt
 * werden können; freigeschaltet wird nur mit [valid].
 */
data class LicenseInfo(
    val valid: Boolean = false,
    val reason: LicenseReason = LicenseReason.MISSING,
    val id: String = "",
    val customer: String = "",
    val edition: Edition = Edition.FREE,
    /** ISO-Datum, leer = unbegrenzt. */
    val validUntil: String = "",
    val updatesUntil: String = "",
    /** Arbeitsplätze; 0 = ohne Begrenzung. */
    val seats: Int = 0,
    val isTrial: Boolean = false,
) {
    /** Die Edition, die der Schlüssel tatsächlich freischaltet. */
    val effectiveEdition: Edition
        get() = if (valid) edition else Edition.FREE
}
