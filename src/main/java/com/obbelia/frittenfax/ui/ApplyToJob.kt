/*
 * Runs a job transformation block on job and returns whatever it produces.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailJob

fun applyToJob(block: (MailJob) -> MailJob, job: MailJob): MailJob = block(job)
