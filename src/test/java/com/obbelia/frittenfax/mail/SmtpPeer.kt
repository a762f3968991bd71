package com.obbelia.frittenfax.mail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The SMTP peer of the mail tests: a served SMTP server (GreenMail) speaking SMTP over TLS on
 * 127.0.0.1, with a certificate for that address (src/test/resources/mail/smtp-peer.p12).
 * The JVM's default TLS context trusts that certificate while the peer runs, as the device
 * trusts a mail provider's CA.
 */
class SmtpPeer : AutoCloseable {
    private val keystore = File(javaClass.getResource("/mail/smtp-peer.p12")!!.toURI())
    private val previous = SSLContext.getDefault()
    // A Robolectric run earlier in this JVM may leave Conscrypt first among the providers; it refuses
    // the served server's socket settings, so the JVM's own TLS serves while the peer runs.
    private val conscrypt = Security.getProvider("Conscrypt")?.also { Security.removeProvider(it.name) }
    val port = ServerSocket(0).use { it.localPort }
    val server: GreenMail

    init {
        System.setProperty("greenmail.tls.keystore.file", keystore.path)
        System.setProperty("greenmail.tls.keystore.password", PASSWORD)
        server = GreenMail(ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
        server.start()
        server.setUser(USER, USER, SECRET)
        val trust = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
        })
    }

    /** The app's settings pointing at this peer. */
    fun config(password: String = SECRET, port: Int = this.port) =
        MailConfig(host = "127.0.0.1", port = port, user = USER, password = password, from = USER)

    override fun close() {
        SSLContext.setDefault(previous)
        server.stop()
        conscrypt?.let { Security.insertProviderAt(it, 1) }
    }

    companion object {
        const val USER = "fax@example.org"
        const val SECRET = "secret"
        private const val PASSWORD = "changeit"

        /** A port where nothing listens. */
        fun closedPort() = ServerSocket(0).use { it.localPort }
    }
}
