package com.obbelia.frittenfax.mail

/** MailProviders.kt — feste SMTP-Server-Empfehlungen (Host + Port) für
 *  bekannte E-Mail-Anbieter, nach der Domain der Mail-Adresse. */
object MailProviders {

    /** Port für SMTPS (direktes TLS ab Verbindungsbeginn). */
    private const val SSL = 465

    /** Port für STARTTLS (Verbindung erst im Klartext, dann Upgrade). */
    private const val STARTTLS = 587

    private fun addProvider(
        map: MutableMap<String, MailProvider>,
        smtpHost: String,
        smtpPort: Int,
        vararg domains: String
    ) {
        // A domain listed again in a later call overwrites its earlier entry.
        for (domain in domains) {
            map[domain] = MailProvider(smtpHost, smtpPort)
        }
    }

    // Empfehlungen alle auf SMTPS (Port 465), bis auf Outlook.com/
    // Hotmail/Live/iCloud → STARTTLS (Port 587).
    private val table: Map<String, MailProvider> = buildMap {
        addProvider(this, "mail.gmx.net", SSL, "gmx.de", "gmx.net", "gmx.at", "gmx.ch")
        addProvider(this, "smtp.web.de", SSL, "web.de")
        addProvider(this, "securesmtp.t-online.de", SSL, "t-online.de", "magenta.de")
        addProvider(this, "smtp.gmail.com", SSL, "gmail.com", "googlemail.com")
        addProvider(this, "mx.freenet.de", SSL, "freenet.de")
        addProvider(this, "posteo.de", SSL, "posteo.de")
        addProvider(this, "smtp.mailbox.org", SSL, "mailbox.org")
        addProvider(this, "smtp.mail.yahoo.com", SSL, "yahoo.de", "yahoo.com")
        addProvider(
            this, "smtp-mail.outlook.com", STARTTLS,
            "outlook.de", "outlook.com", "hotmail.de", "hotmail.com", "live.de"
        )
        addProvider(this, "smtp.mail.me.com", STARTTLS, "icloud.com")
    }

    /** Empfehlung aufgrund der Domain der ersten Adresse in [address]
     *  (der Teil hinter dem letzten `@`), oder null, wenn hier keiner
     *  bekannt ist. */
    fun suggest(address: String): MailProvider? {
        val domain = address.split(',', ';', ' ')
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            ?.substringAfterLast('@', "")
            ?.lowercase()
            ?: return null
        // A first token without '@' yields "", so no lookup happens.
        if (domain.isEmpty()) return null
        // Only exact domains match, so a subdomain such as "mail.gmx.de" finds nothing.
        return table[domain]
    }
}
