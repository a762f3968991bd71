package com.obbelia.frittenfax.mail

/** Empfohlener SMTP-Server eines Anbieters. */
data class MailProvider(val smtpHost: String, val smtpPort: Int)
