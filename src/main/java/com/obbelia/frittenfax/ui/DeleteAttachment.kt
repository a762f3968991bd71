/*
 * Suspending wrapper that deletes an attachment's stored outbox file.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailAttachment
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAttachment(outbox: MailOutbox, current: MailJob, attachment: MailAttachment) {
  // Dispatchers.IO keeps the blocking file lookup and delete off the caller's thread.
  withContext(Dispatchers.IO) { deleteAttachmentFile(outbox, current, attachment) }
}
