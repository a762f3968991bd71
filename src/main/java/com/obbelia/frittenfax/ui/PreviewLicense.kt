package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.license.LicenseStore

/** Liefert die Vorschau zum übergebenen Schlüsseltext. */
suspend fun previewLicense(context: Context, text: String): LicenseInfo =
    LicenseStore(context).preview(text)
