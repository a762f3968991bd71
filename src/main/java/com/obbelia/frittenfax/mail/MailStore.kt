package com.obbelia.frittenfax.mail

import android.content.Context

/**
 * Zugang zum SMTP-Server und die Weiterleitung empfangener Faxe:
 * [enabled] schaltet die automatische Weiterleitung an [to] ein.
 * Die Ports 25 und 587 heißen STARTTLS, jeder andere TLS ab Verbindungsbeginn.
 */
data class MailConfig(
    val host: String = "",
    val port: Int = 465,
    val user: String = "",
    val password: String = "",
    val from: String = "",
    val to: String = "",
    val enabled: Boolean = false,
) {
    /** Genug, um eine Mail abzuschicken. */
    val canSend: Boolean get() = host.isNotBlank() && port in 1..65535 && '@' in from

    /** Genug für die Weiterleitung. */
    fun isComplete(): Boolean = canSend && '@' in to
}

/** Speichert die [MailConfig] in den privaten Einstellungen der App. */
class MailStore(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("mail_config", Context.MODE_PRIVATE)

    fun load(): MailConfig = MailConfig(
        host = sp.getString("host", "") ?: "",
        port = sp.getInt("port", 465),
        user = sp.getString("user", "") ?: "",
        password = sp.getString("password", "") ?: "",
        from = sp.getString("from", "") ?: "",
        to = sp.getString("to", "") ?: "",
        enabled = sp.getBoolean("enabled", false),
    )

    fun save(cfg: MailConfig) {
        sp.edit()
            .putString("host", cfg.host.trim())
            .putInt("port", cfg.port)
            .putString("user", cfg.user.trim())
            .putString("password", cfg.password)
            .putString("from", cfg.from.trim())
            .putString("to", cfg.to.trim())
            .putBoolean("enabled", cfg.enabled)
            .commit()
    }

    /** Der Versand hat einen anderen Host erreicht; diesen künftig benutzen. */
    fun updateHost(host: String) {
        sp.edit().putString("host", host).commit()
    }

    fun clear() {
        sp.edit().clear().commit()
    }
}
