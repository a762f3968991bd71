package com.obbelia.frittenfax.capi

import android.content.Context
import androidx.annotation.StringRes

/** Ergebnis der CAPI-Probe: erreichbar oder nicht, mit dem Text für den Nutzer. */
class CapiProbeResult(val success: Boolean, @StringRes val msg: Int, val args: List<Any> = emptyList()) {
    /** Der Text mit Haken oder Kreuz davor. */
    fun text(context: Context): String =
        (if (success) "✔ " else "✘ ") + context.getString(msg, *args.toTypedArray())
}
