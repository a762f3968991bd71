package com.obbelia.frittenfax.fax

import com.obbelia.frittenfax.phone.SipAccount
import com.obbelia.frittenfax.phone.T38Mode

/**
 * SIP-Fax-Einstellungen ohne Passwort (das liegt getrennt in [SipFaxSettings]).
 *
 * @property ringSeconds Klingeldauer vor dem Annehmen, 0 bis 30 s
 * @property receiveMobile auch ohne WLAN empfangen
 * @property header Kopfzeile der gesendeten Seiten
 */
data class SipFaxConfig(
    val server: String = "",
    val user: String = "",
    val authUser: String = "",
    val proxy: String = "",
    val secure: Boolean = false,
    val t38: T38Mode = T38Mode.ACCEPT,
    val receive: Boolean = false,
    val ringSeconds: Int = 8,
    val receiveMobile: Boolean = false,
    val header: String = "",
) {
    /** Server und Benutzer sind eingetragen. */
    val complete: Boolean get() = server.isNotBlank() && user.isNotBlank()

    fun sanitized(): SipFaxConfig = copy(
        server = server.trim(),
        user = user.trim(),
        authUser = authUser.trim(),
        proxy = proxy.trim(),
        ringSeconds = ringSeconds.coerceIn(0, 30),
    )

    fun account(password: String): SipAccount =
        SipAccount(server.trim(), user.trim(), password, authUser.trim(), proxy.trim(), secure)
}
