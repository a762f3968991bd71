package com.obbelia.frittenfax.phone

import java.net.Inet6Address
import java.net.InetAddress

/** Reine Netzwerk-Entscheidungen für die VoIP-/Selfcall-Pfade —
 *  bewusst Android-frei und unit-testbar, keine Framework-Deps. */
object LocalNetwork {

    /**
     * Lokale Adresse: Loopback, site-local (RFC 1918), link-local oder IPv6-ULA.
     */
    fun isLocal(a: InetAddress): Boolean =
        a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress ||
            (a is Inet6Address && (a.address[0].toInt() and 0xfe) == 0xfc) // fc00::/7

    /** Die erste lokale Adresse von [host] laut [resolve] (Default:
     *  DNS), sonst `null`. */
    fun localAddressOf(
        host: String,
        resolve: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) },
    ): InetAddress? = resolve(host).firstOrNull { isLocal(it) }
}
