// Part of the FRITZ!Box stand-in (see FritzBox.kt): TR-064 over http on port 49000 and https on
// 49443 (a self-signed certificate made with the JDK's keytool at start), SOAP with
// digest auth (realm "F!Box SOAP-Auth", qop auth) for the actions the app calls on
// X_AVM-DE_OnTel:1: GetCallList, GetPhonebookList and GetPhonebook. Their answers name URLs
// with a session id; those GETs serve <dir>/calllist.xml (at most max calls) and the
// <dir>/phonebook*.xml files. X_VoIP:1 X_AVM-DE_GetClient answers the IP phones of
// <dir>/ipphones.txt, a line each: name;user;password.
package stubs.fritzbox

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Runs the same handler twice: on the plain port, and on an inner server that sits behind TlsFront
 * on the TLS port. The base URL passed in tells each server which scheme to put into the links it
 * returns. Control requests must pass digest authentication against one nonce, made at
 * construction. The session ids they hand out then unlock the calllist.lua and phonebook.lua GETs.
 * Unlike the real box, it picks the action only by its SOAPACTION name, so either control URL
 * answers all four actions. Every response also names the OnTel service namespace, even the one
 * for X_AVM-DE_GetClient.
 */
class Tr064Server(
    private val address: InetAddress,
    private val dir: File,
    private val user: String,
    private val password: String,
    private val port: Int = 49000,
    private val tlsPort: Int = 49443,
) : AutoCloseable {
    private val nonce = randomHex(16)
    private val sids: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    private val plain = httpServer(address, port) { handle(it, "http://${address.hostAddress}:$port") }

    // https: TLS in front of a second plain server, which knows that its requests came over https.
    private val inner = httpServer(address, 0) { handle(it, "https://${address.hostAddress}:$tlsPort") }
    private val tls = TlsFront(address, tlsPort, selfSigned(), inner.address)

    private fun handle(ex: HttpExchange, base: String) {
        when (ex.requestURI.path) {
            "/upnp/control/x_contact", "/upnp/control/x_voip" -> control(ex, base)
            "/calllist.lua" -> withSid(ex) { calls(it["max"]?.toIntOrNull()) }
            "/phonebook.lua" -> withSid(ex) { p -> books().getOrNull(p["pbid"]?.toIntOrNull() ?: -1)?.readText() }
            else -> ex.reply(404, "text/html", "<html>404</html>")
        }
    }

    /** Ein selbst ausgestelltes Zertifikat wie das der Box, mit dem keytool des JDK. */
    private fun selfSigned(): SSLContext {
        val store = Files.createTempFile("fritzbox", ".p12").toFile().apply { delete() }
        try {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").takeIf { it.canExecute() }?.path ?: "keytool"
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "box", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=fritz.box", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", "fritzbox", "-keypass", "fritzbox",
            ).redirectErrorStream(true).start()
            check(p.waitFor() == 0) { "keytool: " + p.inputStream.readBytes().toString(Charsets.UTF_8) }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "fritzbox".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "fritzbox".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        } finally {
            store.delete()
        }
    }

    private fun books(): List<File> =
        dir.listFiles { f -> f.name.startsWith("phonebook") && f.name.endsWith(".xml") }.orEmpty().sortedBy { it.name }

    private fun withSid(ex: HttpExchange, body: (Map<String, String>) -> String?) {
        val p = ex.params()
        val text = if (p["sid"] in sids) body(p) else null
        if (text == null) ex.reply(404, "text/html", "<html>404</html>") else ex.reply(200, "text/xml", text)
    }

    private fun calls(max: Int?): String {
        val xml = File(dir, "calllist.xml").takeIf { it.isFile }?.readText() ?: "<root></root>"
        if (max == null) return xml
        // Nur die ersten max Anrufe, wie die Box mit dem Parameter max
        var n = 0
        return Regex("<Call>.*?</Call>\\s*", RegexOption.DOT_MATCHES_ALL).replace(xml) { if (n++ < max) it.value else "" }
    }

    private fun control(ex: HttpExchange, base: String) {
        if (!authorized(ex.requestHeaders.getFirst("Authorization"), ex.requestMethod, ex.requestURI.toString())) {
            ex.responseHeaders.set("WWW-Authenticate", "Digest realm=\"$REALM\", nonce=\"$nonce\", algorithm=MD5, qop=\"auth\"")
            ex.reply(401, "text/html", "<html>401 Unauthorized</html>")
            return
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val action = ex.requestHeaders.getFirst("SOAPACTION")?.trim('"')?.substringAfter('#').orEmpty()
        val out = when (action) {
            "GetCallList" -> mapOf("NewCallListURL" to "$base/calllist.lua?sid=${newSid()}")
            "GetPhonebookList" -> mapOf("NewPhonebookList" to books().indices.joinToString(","))
            "GetPhonebook" -> {
                val id = Regex("<NewPhonebookID>\\s*(\\d+)\\s*</NewPhonebookID>").find(body)?.groupValues?.get(1)?.toInt()
                if (id == null || id !in books().indices) null
                else mapOf("NewPhonebookName" to books()[id].nameWithoutExtension, "NewPhonebookURL" to "$base/phonebook.lua?sid=${newSid()}&amp;pbid=$id")
            }
            "X_AVM-DE_GetClient" -> {
                val index = Regex("<NewX_AVM-DE_ClientIndex>\\s*(\\d+)\\s*<").find(body)?.groupValues?.get(1)?.toInt() ?: -1
                File(dir, "ipphones.txt").takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }?.getOrNull(index)
                    ?.split(';')?.let { (name, user, password) ->
                        mapOf("NewX_AVM-DE_PhoneName" to name, "NewX_AVM-DE_ClientUsername" to user, "NewX_AVM-DE_ClientPassword" to password)
                    }
            }
            else -> null
        }
        if (out == null) {
            // 713: ungültiger Index, 401: unbekannte Aktion (UPnP-Fehlercodes)
            val code = if (action == "GetPhonebook" || action == "X_AVM-DE_GetClient") 713 else 401
            ex.reply(500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:dslforum-org:control-1-0\"><errorCode>$code</errorCode></UPnPError></detail></s:Fault>"))
            return
        }
        val args = out.entries.joinToString("") { (k, v) -> "<$k>$v</$k>" }
        ex.reply(200, "text/xml", envelope("<u:${action}Response xmlns:u=\"$SERVICE\">$args</u:${action}Response>"))
    }

    private fun newSid() = randomHex(8).also { sids += it }

    private fun envelope(body: String) =
        "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun authorized(header: String?, method: String, uri: String): Boolean {
        if (header == null || !header.startsWith("Digest ")) return false
        val v = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(header).associate {
            it.groupValues[1] to (it.groups[2]?.value ?: it.groupValues[3])
        }
        if (v["username"] != user || v["realm"] != REALM || v["nonce"] != nonce || v["uri"] != uri) return false
        val ha1 = md5("$user:$REALM:$password")
        val ha2 = md5("$method:$uri")
        val expected = if (v["qop"] == "auth") md5("$ha1:$nonce:${v["nc"]}:${v["cnonce"]}:auth:$ha2") else md5("$ha1:$nonce:$ha2")
        return v["response"] == expected
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).hex()

    override fun close() {
        tls.close()
        plain.stop(0)
        inner.stop(0)
    }

    private companion object {
        const val REALM = "F!Box SOAP-Auth"
        const val SERVICE = "urn:dslforum-org:service:X_AVM-DE_OnTel:1"
    }
}
