package com.obbelia.frittenfax.fritzbox

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.UserTextException
import com.obbelia.frittenfax.phone.LocalNetwork
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.CertificateException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Liest Anrufliste und Telefonbuch ueber die TR-064-Schnittstelle der Box (SOAP).
 * Zuerst wird https auf [port] versucht, erlaubt [BoxTls] den Rueckfall, http auf [httpPort].
 */
class Tr064Client(
    private val creds: FritzCredentials,
    private val pin: String? = null,
    private val port: Int = PORT,
    private val httpPort: Int = HTTP_PORT,
) {
    private val tls = BoxTls(pin)

    /**
     * Nach einem Rueckfall auf http bleibt dieser Client unverschluesselt;
     * https wird nicht erneut versucht.
     */
    private var secure = true

    fun callList(max: Int = 100): List<CallEntry> {
        val soap = soap(CONTACT_CONTROL, ONTEL_SERVICE, "GetCallList")
        val listUrl = tag(soap, "NewCallListURL")
            ?: throw UserTextException(R.string.calls_err_no_list_url, message = "No call list URL")
        val url = URL(listUrl)
        // If the list URL already carries a query, the extra parameters are joined with "&". For
        // example "?sid=1" becomes "?sid=1&type=xml&max=100"; without a query the result is
        // "?type=xml&max=100".
        val queryWithSeparator = url.query?.let { "?$it&" } ?: "?"
        val target = url.path + queryWithSeparator + "type=xml&max=$max"
        return CallListParser.parse(request("GET", target, emptyMap(), null))
    }

    /**
     * Das Telefonbuch der Box: hoechstens die ersten zehn Buecher, ohne Dubletten,
     * nach Name (ohne Namen nach Nummer) sortiert.
     */
    fun phonebook(): List<BoxContact> {
        // An empty or unparsable list falls back to book 0. Only the first ten IDs are queried.
        val bookIds = (tag(soap(CONTACT_CONTROL, ONTEL_SERVICE, "GetPhonebookList"), "NewPhonebookList")
            ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.ifEmpty { listOf(0) }.take(10)
        val contacts = bookIds.flatMap { id ->
            val soap = soap(
                CONTACT_CONTROL, ONTEL_SERVICE, "GetPhonebook", mapOf("NewPhonebookID" to "$id"),
            )
            // A book that returns no URL contributes no contacts instead of failing the whole
            // call.
            val bookUrl = tag(soap, "NewPhonebookURL") ?: return@flatMap emptyList()
            val url = URL(bookUrl)
            val target = url.path + (url.query?.let { "?$it" } ?: "")
            PhonebookParser.parse(request("GET", target, emptyMap(), null))
        }
        // Eintraege mit gleichem Namen und gleicher Nummer nur einmal
        return contacts.distinctBy { it.name to it.number }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name.ifBlank { it.number } })
    }

    /**
     * Das IP-Telefon der Box mit dem Index [index] (X_VoIP): Name, Benutzername und Kennwort;
     * null, wenn die Box den Index nicht kennt.
     */
    fun sipClient(index: Int): Triple<String, String, String>? {
        val soap = runCatching {
            soap(VOIP_CONTROL, VOIP_SERVICE, "X_AVM-DE_GetClient", mapOf("NewX_AVM-DE_ClientIndex" to "$index"))
        }.getOrNull() ?: return null
        return Triple(
            tag(soap, "NewX_AVM-DE_PhoneName").orEmpty(),
            // Ein IP-Telefon ohne Benutzernamen ist ein bekannter Index: die Suche geht weiter.
            tag(soap, "NewX_AVM-DE_ClientUsername").orEmpty(),
            tag(soap, "NewX_AVM-DE_ClientPassword").orEmpty(),
        )
    }

    /** Der von [BoxTls] gelernte Pin, falls einer vorliegt. */
    val learnedPin: String?
        get() = tls.learnedPin

    private fun soap(control: String, service: String, action: String, args: Map<String, String> = emptyMap()): String {
        val argsXml = args.entries.joinToString("") { (k, v) ->
            "<$k>${v.replace("&", "&amp;").replace("<", "&lt;")}</$k>"
        }
        val body = """<?xml version="1.0" encoding="utf-8"?>""" +
            """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">""" +
            """<s:Body><u:$action xmlns:u="$service">$argsXml</u:$action></s:Body></s:Envelope>"""
        val headers = mapOf(
            "SOAPACTION" to "\"$service#$action\"",
            "Content-Type" to "text/xml; charset=\"utf-8\"",
        )
        return request("POST", control, headers, body)
    }

    /** HTTPS zuerst; erlaubt BoxTls den Rueckfall, gilt fuer alles Weitere HTTP. */
    private fun request(method: String, target: String, headers: Map<String, String>, body: String?): String {
        // Nur Boxen im lokalen Netz ansprechen
        if (LocalNetwork.localAddressOf(creds.host) == null) {
            throw UserTextException(
                R.string.box_err_not_local,
                message = "TR-064: address is not on the home network",
            )
        }
        return try {
            exchange(method, target, headers, body)
        } catch (e: IOException) {
            // Falls back to http at most once, and only when BoxTls allows it for this error.
            // Errors from the http retry propagate untranslated.
            if (!secure || !tls.mayFallBackToHttp(e)) throw userText(e)
            secure = false
            exchange(method, target, headers, body)
        }
    }

    /** Uebersetzt TLS-Fehler in Meldungen fuer den Nutzer; andere Fehler bleiben unveraendert. */
    private fun userText(e: IOException): Exception = when {
        e !is SSLException -> e
        // Unbestaetigtes oder, bei gesetztem Pin, abgelehntes Zertifikat
        e is SSLPeerUnverifiedException ||
            (pin != null && generateSequence(e as Throwable) { it.cause }
                .any { it is CertificateException }) ->
            UserTextException(R.string.calls_err_cert, message = "TR-064 certificate changed", cause = e)
        else -> UserTextException(R.string.calls_err_tls, message = "TR-064 TLS failed", cause = e)
    }

    private fun exchange(
        method: String,
        target: String,
        headers: Map<String, String>,
        body: String?,
    ): String {
        // Reads secure on every call, so after the fallback all requests go to httpPort.
        val base = if (secure) "https://${creds.host}:$port" else "http://${creds.host}:$httpPort"
        var authHeader: String? = null
        // At most two passes. The first is sent without credentials. A 401 with a parsable
        // challenge makes the second pass carry Digest authorization, and a second 401 ends with
        // an error.
        repeat(2) {
            // Zweiter Durchgang nur nach 401, dann mit Digest-Authorization
            val conn = (URL(base + target).openConnection() as HttpURLConnection).also {
                // TLS settings apply only to https connections. Plain http connections are used as
                // opened.
                if (it is HttpsURLConnection) {
                    tls.applyTo(it)
                }
            }
            try {
                conn.requestMethod = method
                conn.connectTimeout = 5_000
                conn.readTimeout = 15_000
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                authHeader?.let { conn.setRequestProperty("Authorization", it) }
                if (body != null) {
                    conn.doOutput = true
                    // Kotlin's toByteArray() encodes UTF-8, matching the declared charset.
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = conn.responseCode
                if (code == 200) return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                if (code != 401) throw UserTextException(R.string.calls_err_status, listOf(code), "TR-064 status $code")
                val challenge = conn.getHeaderField("WWW-Authenticate")?.let { DigestAuth.parseChallenge(it) }
                if (authHeader != null || challenge == null) {
                    throw UserTextException(R.string.calls_err_auth, message = "TR-064 authentication rejected")
                }
                // The digest is computed over the same method and target that the retry sends, so
                // both must stay identical.
                authHeader = DigestAuth.authorization(challenge, creds.user, creds.password, method, target)
            } finally {
                conn.disconnect()
            }
        }
        throw UserTextException(R.string.calls_err_no_answer, message = "TR-064: no response")
    }

    private fun tag(xml: String, name: String): String? =
        Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)?.trim()?.replace("&amp;", "&")?.takeIf { it.isNotEmpty() }

    companion object {
        // 49443: https, 49000: http
        const val PORT = 49443
        const val HTTP_PORT = 49000
        private const val CONTACT_CONTROL = "/upnp/control/x_contact"
        private const val ONTEL_SERVICE = "urn:dslforum-org:service:X_AVM-DE_OnTel:1"
        private const val VOIP_CONTROL = "/upnp/control/x_voip"
        private const val VOIP_SERVICE = "urn:dslforum-org:service:X_VoIP:1"
    }
}
