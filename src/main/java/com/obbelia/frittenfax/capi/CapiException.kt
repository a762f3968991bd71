package com.obbelia.frittenfax.capi

import android.content.Context
import com.obbelia.frittenfax.R
import java.io.IOException

/**
 * CAPI delivered a failing info value, with an optional cause attached.
 */
class CapiException(message: String, val info: Int = 0, cause: Throwable? = null) :
    IOException(message, cause) {

    /** User-facing message for [info]. */
    fun localized(context: Context): String = when (info) {
        // The default info of 0 also gets the no-box message, so exceptions built without info
        // show it.
        0x100B, 0x0000 -> context.getString(R.string.call_reason_no_box)
        else -> context.getString(R.string.call_reason_other, info)
    }
}
