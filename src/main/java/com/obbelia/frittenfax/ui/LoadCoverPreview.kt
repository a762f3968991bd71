package com.obbelia.frittenfax.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CoverLogo
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.send.CoverPreview
import com.obbelia.frittenfax.send.CoverSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-render the cover preview from the in-memory drafts; nothing is persisted.
 *
 * Recipient / subject / message are fixed sample strings from the resources. Company,
 * footer and the sender number are taken from the drafts after passing them through
 * [FaxSettingsData.sanitized]; the logo is included only if its file exists. */
internal suspend fun loadCoverPreview(
    context: Context,
    coverCompany: MutableState<String>,
    coverFooter: MutableState<String>,
    filteredIdentNumber: MutableState<String>,
    callerIdDigits: MutableState<String>,
    preview: MutableState<Bitmap?>,
) {
    // Resource reads, the file check and rendering all run on IO; only the finished bitmap is
    // assigned to preview.
    preview.value = withContext(Dispatchers.IO) {
        val recipient = context.getString(R.string.settings_preview_recipient)
        val subject = context.getString(R.string.settings_preview_subject)
        val message = context.getString(R.string.settings_preview_message)
        // Each draft is sanitized on its own settings object.
        val company = FaxSettingsData(coverCompany = coverCompany.value).sanitized().coverCompany
        val footer = FaxSettingsData(coverFooter = coverFooter.value).sanitized().coverFooter
        // A missing logo file becomes null, so the sheet renders without a logo.
        val logoGif = CoverLogo.file(context).takeIf { it.exists() }
        // The ident and calling numbers are sanitized together in one object before the sender
        // number is taken from it.
        val sender = CoverSheet.senderNumberOf(
            FaxSettingsData(
                identNumber = filteredIdentNumber.value,
                callingNumber = callerIdDigits.value,
            ).sanitized(),
        )
        CoverPreview.render(
            context,
            CoverSheet(
                recipient = recipient,
                subject = subject,
                message = message,
                coverCompany = company,
                coverFooterText = footer,
                coverLogo = logoGif,
                senderCommId = sender,
            ),
        )
    }
}
