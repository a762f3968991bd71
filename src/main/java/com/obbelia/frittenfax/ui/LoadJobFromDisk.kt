/*
 * Looks up a job by id in the outbox; a null result is returned unchanged.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox

fun loadJobFromDisk(outbox: MailOutbox, jobId: String): MailJob? = outbox.load(jobId)
