package com.obbelia.frittenfax.mail

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.errorText
import java.io.File

/** Weiterleitung empfangener Faxe per Mail, wie in den Einstellungen festgelegt, und die Testmail. */
object MailForwarder {

    /**
     * Schickt eine Testmail an die Weiterleitungsadresse (sonst an den Absender)
     * und gibt den Host zurück, der sie angenommen hat. Wirft bei Fehlern.
     */
    fun sendTest(context: Context, cfg: MailConfig): String {
        if (!cfg.canSend) throw SmtpException(R.string.mail_err_not_set_up, message = "test: not set up")
        val from = MailAddress(cfg.from)
        val to = MailAddress.parse(cfg.to).ifEmpty { listOf(from) }
        val message = MailMessage(
            from = from,
            to = to,
            subject = context.getString(R.string.mail_test_subject),
            body = context.getString(R.string.mail_test_body, cfg.host),
        )
        return SmtpClient(cfg).send(message) {}
    }

    /**
     * Leitet das empfangene Fax [faxName] ([pdf], von [sender]) weiter, wenn die
     * Weiterleitung eingeschaltet und vollständig eingerichtet ist und das Fax
     * noch nicht weitergeleitet wurde. Der Versand läuft über den Postausgang.
     */
    suspend fun forward(context: Context, faxName: String, pdf: File, sender: String): Boolean {
        val cfg = MailStore(context).load()
        if (!cfg.enabled || !cfg.isComplete()) return false
        val prefs = MailPrefs(context)
        if (faxName in prefs.forwardLog()) return false
        return try {
            val outbox = MailOutbox(context)
            val p = prefs.load()
            val draft = outbox.create()
            val title = context.getString(R.string.mail_forward_subject, sender)
            val job = outbox.addAttachment(draft, "$title.pdf", pdf).copy(
                to = MailAddress.parse(cfg.to),
                subject = title,
                body = p.footer,
            )
            MailSender.send(context, outbox, job)
            prefs.markForward(faxName, ForwardState(System.currentTimeMillis(), job.id))
            prefs.clearForwardNotice()
            MailNotifier.clearForwardFailure(context)
            true
        } catch (e: Exception) {
            val text = errorText(context, e)
            runCatching { prefs.setForwardNotice(text) }
            MailNotifier.forwardFailed(context, 1, text)
            false
        }
    }
}
