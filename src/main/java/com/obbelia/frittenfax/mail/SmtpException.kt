package com.obbelia.frittenfax.mail

import com.obbelia.frittenfax.data.UserTextException
import java.io.IOException
import javax.net.ssl.SSLException

/** SMTP-Fehler; [isTemporary] entscheidet über Retry vs. endgültiges Scheitern. */
class SmtpException(
    resId: Int,
    args: List<Any> = emptyList(),
    message: String,
    cause: Throwable? = null,
    val code: Int = 0,            // SMTP-Code: 4xy temporär, 0 = keine Antwort
    private val temporary: Boolean = false,
    /** Auslieferung nicht bestätigt: gilt dann nie als temporär */
    val unconfirmed: Boolean = false,
) : UserTextException(resId, args, message, cause) {

    /**
     * Unconfirmed delivery is never retried. With no SMTP reply (code 0), an IOException counts as
     * temporary, but an SSLException does not.
     */
    fun isTemporary(): Boolean = !unconfirmed &&
        (temporary || code in 400..499 || (code == 0 && cause is IOException && cause !is SSLException))
}
