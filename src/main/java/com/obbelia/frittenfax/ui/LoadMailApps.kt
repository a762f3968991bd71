/*
 * Hands MailSender's list of mail apps straight to the UI layer.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.mail.MailApp
import com.obbelia.frittenfax.mail.MailSender

fun loadMailApps(context: Context): List<MailApp> = MailSender.mailApps(context)
