package com.obbelia.frittenfax.fax

import com.obbelia.frittenfax.fritzbox.FritzCredentials

/**
 * Reiner SIP-Betrieb ohne FRITZ!Box: gespeichert als Zugang mit einem Platzhalter-Host, den keine
 * Box hat.
 */
object AccountMode {
    private const val SIP_ONLY_HOST = "sip-only"

    fun isSipOnly(credentials: FritzCredentials?): Boolean = credentials?.host == SIP_ONLY_HOST

    fun sipOnlyCredentials(): FritzCredentials = FritzCredentials(SIP_ONLY_HOST, "", "")
}
