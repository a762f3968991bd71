/*
 * Builds a no-argument callback that calls edit with the captured outbox, scope and job state each
 * time it is invoked.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import kotlinx.coroutines.CoroutineScope

fun editAction(
    outbox: MailOutbox,
    scope: CoroutineScope,
    job: MutableState<MailJob>
): () -> Unit =
    { edit(outbox, scope, job) }
