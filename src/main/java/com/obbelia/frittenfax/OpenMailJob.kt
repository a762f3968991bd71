package com.obbelia.frittenfax

import android.content.Context
import com.obbelia.frittenfax.ui.MailRequest
import com.obbelia.frittenfax.ui.openMailDraft

/**
 * Builds the mail draft for [req] and hands the resulting job to [onMailJob],
 * if a draft was created.
 */
suspend fun openMailJob(context: Context, req: MailRequest, onMailJob: (String) -> Unit) {
    // A null result means no draft was created, and onMailJob is then never called.
    val job = openMailDraft(context, req)
    if (job != null) onMailJob(job)
}
