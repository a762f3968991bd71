package com.obbelia.frittenfax.fax

/** Vorlagen für bekannte SIP-Plattformen: Server und ob TLS üblich ist. OTHER lässt die Felder frei. */
enum class SipFaxTemplate(val server: String, val secure: Boolean) {
    FRITZBOX("fritz.box", false),
    SIPGATE("sipgate.de", false),
    EASYBELL("voip.easybell.de", true),
    TELEKOM("tel.t-online.de", true),
    OTHER("", false),
}
