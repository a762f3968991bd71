/*
 * Loads a job by id for editing and returns null when the outbox finds none.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailState

internal fun loadDraftJob(outbox: MailOutbox, jobId: String): MailJob? =
  outbox.load(jobId)?.let { job ->
    if (job.state == MailState.FAILED || job.state == MailState.HANDED_OFF) {
      // A FAILED or HANDED_OFF job is reset to DRAFT with its error cleared, and the result of
      // saving it is returned.
      outbox.save(
        job.copy(
          state = MailState.DRAFT,
          error = "",
        )
      )
    } else {
      // Jobs in any other state are returned as loaded, without a save.
      job
    }
  }
