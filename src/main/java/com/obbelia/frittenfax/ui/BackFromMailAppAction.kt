/*
 * Wraps backFromMailApp in a no-argument callback. The scope, states and outbox are captured when
 * the callback is built, but the call runs only when it is invoked.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import kotlinx.coroutines.CoroutineScope

fun backFromMailAppAction(
    scope: CoroutineScope,
    handoff: MutableState<Boolean>,
    job: MutableState<MailJob>,
    outbox: MailOutbox
): () -> Unit =
    { backFromMailApp(scope, handoff, job, outbox) }
