/*
 * Builds and reads the SDP bodies of SIP calls. audio and t38 each start with the same session
 * lines from session and add one media section; audio can also add a crypto attribute for SRTP.
 * parse turns a received body into one Media per m= line. Media then answers which format, address
 * and SRTP keys the remote side offers.
 */
package com.obbelia.frittenfax.phone

/**
 * SDP für Fax und Telefon: Audio (G.711 A-law/µ-law über RTP, auch SRTP) oder Bild (T.38 über UDPTL).
 */
internal object Sdp {
    /** Eine m=-Zeile mit ihrer Adresse. */
    class Media(
        val type: String,
        val host: String,
        val port: Int,
        val formats: List<String>,
        val attributes: List<String>,
    ) {
        /**
         * True for an image section listing t38, matched case-insensitively.
         */
        val isT38: Boolean get() = type == "image" && formats.any { it.equals("t38", true) }

        /** Erstes angebotenes G.711-Format (8 oder 0), sonst -1. */
        val g711: Int get() = formats.mapNotNull { it.toIntOrNull() }
            .firstOrNull { it == G711.PT_PCMA || it == G711.PT_PCMU } ?: -1

        /** SRTP-Schlüssel der Gegenseite aus `a=crypto` (AES_CM_128_HMAC_SHA1_80), sonst null. */
        val crypto: SrtpKeys? get() = attributes.filter { it.startsWith("crypto:", true) }
            .map { it.substringAfter(':').split(' ') }
            .firstOrNull { it.size >= 3 && it[1] == SRTP_SUITE }?.let { SrtpKeys.fromInline(it[2]) }

        /** Wert eines Attributs `a=name:wert`. */
        fun attribute(name: String): String? =
            attributes.firstOrNull { it.substringBefore(':').equals(name, true) }?.substringAfter(':', "")
    }

    /**
     * This is the only crypto suite offered locally and the only one accepted from the remote
     * side.
     */
    private const val SRTP_SUITE = "AES_CM_128_HMAC_SHA1_80"

    /** Audio-Angebot oder -Antwort; [payloads] in der Reihenfolge der Vorliebe, mit [crypto] als SRTP. */
    fun audio(host: String, port: Int, version: Long, payloads: List<Int> = listOf(G711.PT_PCMA, G711.PT_PCMU), crypto: SrtpKeys? = null): String {
        val sb = StringBuilder(session(host, version))
        // Profile RTP/SAVP signals SRTP and RTP/AVP plain RTP; the payload order is the order of
        // preference.
        sb.append("m=audio $port ${if (crypto != null) "RTP/SAVP" else "RTP/AVP"} ${payloads.joinToString(" ")}\r\n")
        if (crypto != null) sb.append("a=crypto:1 $SRTP_SUITE inline:${crypto.inline()}\r\n")
        // Every payload other than PCMA is labelled PCMU, both at 8000 Hz.
        payloads.forEach { pt ->
            sb.append("a=rtpmap:$pt ${if (pt == G711.PT_PCMA) "PCMA" else "PCMU"}/8000\r\n")
        }
        // 20 ms packets, in both directions.
        sb.append("a=ptime:20\r\na=sendrecv\r\n")
        return sb.toString()
    }

    /** T.38-Angebot oder -Antwort (UDPTL mit Redundanz, TCF übertragen). */
    fun t38(host: String, port: Int, version: Long): String =
        session(host, version) +
            "m=image $port udptl t38\r\n" +
            "a=T38FaxVersion:0\r\n" +
            "a=T38MaxBitRate:14400\r\n" +
            "a=T38FaxRateManagement:transferredTCF\r\n" +
            "a=T38FaxMaxBuffer:2000\r\n" +
            "a=T38FaxMaxDatagram:400\r\n" +
            "a=T38FaxUdpEC:t38UDPRedundancy\r\n"

    private fun session(host: String, version: Long): String {
        // A colon in the host marks an IPv6 address.
        val ip = if (':' in host) "IP6" else "IP4"
        // version serves as both session id and version in o=; "t=0 0" means the session has no
        // time bounds.
        return "v=0\r\no=- $version $version IN $ip $host\r\ns=-\r\nc=IN $ip $host\r\nt=0 0\r\n"
    }

    /** Alle m=-Zeilen; die Adresse aus c= der Medienebene, sonst der Sitzungsebene. */
    fun parse(text: String): List<Media> {
        var sessionHost = ""
        val media = mutableListOf<Media>()
        var current: Triple<String, Int, List<String>>? = null
        var host: String? = null
        val attrs = mutableListOf<String>()
        // Closes the open m= section, using its own c= address or else the session one, and resets
        // the per-section state.
        fun flush() {
            current?.let { (type, port, formats) ->
                media += Media(type, host ?: sessionHost, port, formats, attrs.toList())
            }
            attrs.clear()
            host = null
        }
        for (raw in text.lines()) {
            val line = raw.trim()
            // Lines not of the form x=value are ignored.
            if (line.length < 2 || line[1] != '=') continue
            val value = line.substring(2)
            when (line[0]) {
                'c' -> {
                    // The address is the third field of c=, with any /ttl suffix dropped; e.g. "IN
                    // IP4 host/127" gives host.
                    val addr = value.split(' ').getOrElse(2) { "" }.substringBefore('/')
                    // A c= line before the first m= sets the session address; later ones set the
                    // address of the current section.
                    if (current == null) sessionHost = addr else host = addr
                }
                'm' -> {
                    flush()
                    val parts = value.split(' ').filter { it.isNotEmpty() }
                    // Example: "audio 4000/2 RTP/AVP 8 0" gives type audio, port 4000 and formats
                    // [8, 0]; a port that cannot be parsed becomes 0.
                    current = Triple(parts.getOrElse(0) { "" }, parts.getOrNull(1)?.substringBefore('/')?.toIntOrNull() ?: 0, parts.drop(3))
                }
                'a' -> if (current != null) attrs += value
            }
        }
        // The last section has no following m= line, so it is flushed here.
        flush()
        return media
    }
}
