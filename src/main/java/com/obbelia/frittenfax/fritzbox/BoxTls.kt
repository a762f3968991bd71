package com.obbelia.frittenfax.fritzbox

import java.io.IOException
import java.net.ConnectException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager

/**
 * TLS zur Box: Die Box hat ein selbst ausgestelltes Zertifikat. Ohne [pin] wird das erste
 * Zertifikat angenommen und sein Pin gemerkt ([learnedPin]); mit Pin muss es genau dieses sein.
 */
class BoxTls(private val pin: String?) {

    /** Pin (SHA-256 des öffentlichen Schlüssels, Base64) des beim ersten Kontakt gesehenen Zertifikats. */
    @Volatile
    var learnedPin: String? = null
        private set

    private val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            throw CertificateException("client certificates not used")

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("no certificate")
            val seen = pinOf(leaf)
            if (pin == null) learnedPin = seen
            else if (seen != pin) throw CertificateException("certificate pin changed")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private val factory by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory
    }

    /** Prüft das Zertifikat über den Pin statt über Zertifizierungsstellen und Hostnamen. */
    fun applyTo(conn: HttpsURLConnection) {
        conn.sslSocketFactory = factory
        conn.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
    }

    /**
     * Rückfall auf http nur, solange noch kein Pin bekannt ist (die Box war nie per https
     * erreichbar) und https nicht zustande kam; nie nach einem abgelehnten Zertifikat.
     */
    fun mayFallBackToHttp(e: IOException): Boolean =
        pin == null && (e is ConnectException || e is SSLException)

    private fun pinOf(cert: X509Certificate): String =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded),
        )
}
