/*
 * Deletes the attachment's outbox file on the calling thread and ignores the Boolean that delete
 * returns.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailAttachment
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox

internal fun deleteAttachmentFile(outbox: MailOutbox, current: MailJob, attachment: MailAttachment) {
  attachmentFile(outbox, current, attachment).delete()
}
