package com.obbelia.frittenfax.send

import com.obbelia.frittenfax.data.FaxSettingsData
import java.io.File

/** What the cover page shows: recipient, subject and message, the sender block, footer and logo. */
data class CoverSheet(
    val recipient: String,
    val subject: String,
    val message: String,
    val coverCompany: String = "",
    val coverFooterText: String = "",
    val coverLogo: File? = null,
    val senderCommId: String = "",
) {
    companion object {
        /** The sender's fax number on the cover: the fax ident, else the calling number. */
        fun senderNumberOf(settings: FaxSettingsData): String =
            settings.identNumber.ifBlank { settings.callingNumber }
    }
}
