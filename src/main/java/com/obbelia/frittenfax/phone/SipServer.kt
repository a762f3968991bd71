package com.obbelia.frittenfax.phone

import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Ermittelt aus Registrar/Proxy-Angabe das SIP-Ziel, mit DNS-SRV-Auflösung, wenn kein Port
 * angegeben ist und die Angabe nicht wie eine IP aussieht.
 */
object SipServer {

    /**
     * @property address aufgelöstes Ziel; null, wenn kein Kandidat aufgelöst werden konnte
     * @property verifyHost Hostname fürs TLS-Zertifikat
     */
    class Target(val address: InetSocketAddress?, val verifyHost: String)

    /** Nur den Host der Serveradresse, ohne Schema und Pfad. */
    fun domainOf(account: SipAccount): String =
        account.server.trim().trim('/').removePrefix("sip:")

    /**
     * @param dnsServers liefert die Nameserver für die SRV-Abfrage; ist die Liste leer oder
     *   schlägt der Aufruf fehl, wird keine SRV-Abfrage gemacht.
     */
    fun resolve(
        account: SipAccount,
        domain: String,
        dnsServers: () -> List<InetAddress>,
        log: (String) -> Unit,
    ): Target {
        /**
         * Proxy takes precedence; an empty proxy falls back to the domain.
         */
        val target = account.proxy.trim().ifEmpty { domain }
        /**
         * Splits at the port colon: "host:5080" gives "host" and 5080, "[fd00::1]:5080" gives
         * "[fd00::1]"; a bare IPv6 address has no port.
         */
        val hostAndPort = """^(\[.*]|[^:]*):(\d+)$""".toRegex().find(target)
        /**
         * Port and trailing dots are removed; this name checks the TLS certificate, even when SRV
         * points elsewhere.
         */
        val host = (hostAndPort?.groupValues?.get(1) ?: target).trim().trim('.')
        val defaultPort = if (account.secure) 5061 else 5060

        // Ein Port steht direkt dran → wörtlich nehmen.
        val candidates: List<Pair<String, Int>> = if (hostAndPort != null) {
            listOf(hostAndPort.groupValues[1] to hostAndPort.groupValues[2].toInt())
        } else {
            // A failing nameserver supplier counts as none, so SRV is skipped.
            val resolvers = runCatching(dnsServers).getOrDefault(emptyList())
            when {
                // Sonst DNS-Auflösung per SRV, bei secure erst _sips._tcp, dann _sip._tls.
                resolvers.isNotEmpty() && !target.looksLikeIp() ->
                    if (account.secure) DnsSrv.lookup("_sips._tcp.$target", resolvers)
                        .ifEmpty { DnsSrv.lookup("_sip._tls.$target", resolvers) }
                    else DnsSrv.lookup("_sip._udp.$target", resolvers)
                else -> emptyList()
            }.ifEmpty { listOf(target to defaultPort) }
        }

        /**
         * Tried in order; the return inside the inline forEach leaves resolve with the first
         * resolvable candidate.
         */
        candidates.forEach { (name, dnsPort) ->
            try {
                return Target(InetSocketAddress(InetAddress.getByName(name.trim('.')), dnsPort), host)
            } catch (e: Exception) {
                log("SIP-Server nicht gefunden: $name (${e.javaClass.simpleName})")
            }
        }
        /**
         * Reached only when no candidate resolved; each failure was already logged.
         */
        return Target(null, host)
    }

    private fun String.looksLikeIp(): Boolean = matches(Regex("""^[0-9.]+$""")) || contains(':')
}
