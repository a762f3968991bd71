/*
 * Opens an attachment by resolving its outbox file on the IO dispatcher, then passing that file
 * and the attachment to openAttachment.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.mail.MailAttachment
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openAttachmentFile(
  context: Context,
  attachment: MailAttachment,
  outbox: MailOutbox,
  current: MailJob,
) {
  val file = withContext(Dispatchers.IO) { attachmentFile(outbox, current, attachment) }
  // This call runs after withContext returns, back on the caller's dispatcher.
  openAttachment(context, file, attachment)
}
