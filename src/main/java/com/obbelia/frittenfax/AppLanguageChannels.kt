package com.obbelia.frittenfax

import android.content.Context
import com.obbelia.frittenfax.mail.MailNotifier

/** Names the notification channels again in the app language; channels not yet created stay so. */
fun AppLanguage.updateChannels(context: Context) {
    MailNotifier.updateChannels(context)
}
