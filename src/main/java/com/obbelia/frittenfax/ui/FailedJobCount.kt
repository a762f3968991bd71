package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.mail.MailOutbox
import com.obbelia.frittenfax.mail.MailState

/**
 * Zählt die fehlgeschlagenen Aufträge der Outbox.
 */
internal suspend fun failedJobCount(context: Context): Int =
    MailOutbox(context).all().count { it.state == MailState.FAILED }
