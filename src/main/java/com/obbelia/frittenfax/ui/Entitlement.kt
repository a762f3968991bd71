package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.license.LicenseInfo

/** Lizenz der Editions-Karte: einen eingegebenen Schlüssel prüfen und vorlegen, die Lizenz entfernen. */
object Entitlement {
    suspend fun removeLicense(context: Context) = com.obbelia.frittenfax.ui.removeLicense(context)

    /** Ein gültiger Schlüssel geht zur Bestätigung an [LicenseInput]; sonst nennt das Ergebnis den Grund. */
    suspend fun applyLicense(context: Context, text: String): LicenseInfo =
        previewLicense(context, text).also { if (it.valid) LicenseInput.offer(text) }
}
