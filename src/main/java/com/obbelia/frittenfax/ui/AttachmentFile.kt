/*
 * Resolves one attachment of a mail job to its File by asking the outbox.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailAttachment
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import java.io.File

internal fun attachmentFile(outbox: MailOutbox, current: MailJob, attachment: MailAttachment): File =
  outbox.file(current, attachment)
