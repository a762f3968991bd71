package com.obbelia.frittenfax.phone

/**
 * Zugangsdaten eines SIP-Kontos.
 *
 * @property server Registrar (Domain), optional mit Port
 * @property user SIP-Benutzer (Teil der SIP-Adresse)
 * @property authUser Anmeldename für die Digest-Anmeldung; leer = [user]
 * @property proxy ausgehender Proxy; leer = [server]
 * @property secure SIP über TLS statt UDP
 * @property displayName Anzeigename in From; leer = keiner
 */
data class SipAccount(
    val server: String,
    val user: String,
    val password: String,
    val authUser: String = "",
    val proxy: String = "",
    val secure: Boolean = false,
    val displayName: String = "",
)
