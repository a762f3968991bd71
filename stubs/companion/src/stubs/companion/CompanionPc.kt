// Stand-in for the companion program on the user's PC, written from the app's requests
// (companion/CompanionClient and its callers). A small HTTP server on 127.0.0.1 (port by
// argument): pairing by code, status, faxes (accepts a PDF job, reports progress and a report
// PDF, cancel), the faxes it received (list, PDF, seen), settings and profiles, contacts, drafts,
// and the UDP reply that lets the app find it again. It keeps what it receives in its folder:
// devices.json, contacts.json, faxes/<id>/, drafts/, seen.json; received faxes are read from
// received/<sender number>_<any>.pdf; settings.json and profiles.json are read from there (written
// with defaults when missing), pc.properties sets name, edition, licence, credentials and failing
// numbers.
// Run alone: CompanionPc <dir> [port]. It prints the address and pairing code.
package stubs.companion

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CompanionPc(val dir: File, port: Int = 0, private val pageMs: Long = 200) : AutoCloseable {
    private val props = Properties().apply {
        File(dir, "pc.properties").takeIf { it.isFile }?.reader()?.use { load(it) }
    }
    val pcId: String = props.getProperty("id", "pc-" + UUID.randomUUID().toString().take(8))
    val name: String = props.getProperty("name", "Büro-PC")

    private val lock = Any()
    private val devices = load("devices.json", JSONObject())
    private val contacts = load("contacts.json", JSONObject())
    private val seen = load("seen.json", JSONObject())
    private val jobs = HashMap<String, JSONObject>()

    /** Current pairing code and its end (ms); failed tries against it. */
    @Volatile var code: String? = null
        private set
    private var codeEnds = 0L
    private var tries = 0

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
    val port: Int get() = server.address.port
    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), this.port))

    init {
        dir.mkdirs()
        if (!File(dir, "settings.json").isFile) File(dir, "settings.json").writeText(DEFAULT_SETTINGS.toString(2))
        if (!File(dir, "profiles.json").isFile) File(dir, "profiles.json").writeText(DEFAULT_PROFILES.toString(2))
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, JSONObject().put("error", "server").put("message", e.toString()))
            }
        }
        server.start()
        Thread({ discovery() }, "companion-udp").apply { isDaemon = true }.start()
    }

    /** Shows a new pairing code (four groups of four), valid for [minutes]. */
    fun newCode(minutes: Int = 10): String = synchronized(lock) {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val r = SecureRandom()
        code = (1..4).joinToString("-") { (1..4).map { abc[r.nextInt(abc.length)] }.joinToString("") }
        codeEnds = System.currentTimeMillis() + minutes * 60_000L
        tries = 0
        code!!
    }

    /** QR text of the current code (FFPAIR1: + b64u JSON). */
    fun qr(): String {
        val o = JSONObject().put("pc", pcId).put("name", name).put("host", "127.0.0.1")
            .put("ips", JSONArray()).put("port", port).put("code", code ?: newCode()).put("exp", codeEnds)
        return "FFPAIR1:" + b64u(o.toString().toByteArray())
    }

    /** Names of the paired devices. */
    fun deviceNames(): List<String> = synchronized(lock) { devices.keys().asSequence().map { devices.getJSONObject(it).optString("name") }.toList() }

    /** Removes every pairing (the phone finds itself removed on its next request). */
    fun removeDevices() = synchronized(lock) {
        devices.keys().asSequence().toList().forEach { devices.remove(it) }
        save("devices.json", devices)
    }

    override fun close() {
        server.stop(0)
        udp.close()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val query = ex.requestURI.rawQuery.orEmpty()
        val body = ex.requestBody.use { it.readBytes() }
        val method = ex.requestMethod
        if (path == "pair" && method == "POST") return pair(ex, JSONObject(String(body)))
        val device = authorize(ex, method, "/" + path + (if (query.isEmpty()) "" else "?$query"), body)
            ?: return reply(ex, 401, JSONObject().put("error", "unpaired"))
        val parts = path.split('/')
        when {
            path == "pair" && method == "DELETE" -> {
                synchronized(lock) { devices.remove(device); save("devices.json", devices) }
                reply(ex, 200, JSONObject().put("ok", true))
            }
            path == "device" && method == "POST" -> {
                synchronized(lock) {
                    devices.getJSONObject(device).put("name", JSONObject(String(body)).optString("name"))
                    save("devices.json", devices)
                }
                reply(ex, 200, JSONObject().put("ok", true))
            }
            path == "status" -> reply(ex, 200, status())
            path == "license" -> props.getProperty("license.key")?.let { reply(ex, 200, JSONObject().put("key", it)) }
                ?: reply(ex, 404, JSONObject().put("error", "none"))
            path == "settings" -> {
                val settings = JSONObject(File(dir, "settings.json").readText())
                if ("zugang=1" in query) {
                    if (props.getProperty("credentials.allowed") != "true") return reply(ex, 403, JSONObject().put("error", "no_access"))
                    settings.put(
                        "credentials",
                        JSONObject().put("host", props.getProperty("credentials.host", "fritz.box"))
                            .put("user", props.getProperty("credentials.user", "")).put("password", props.getProperty("credentials.password", "")),
                    )
                }
                reply(ex, 200, settings)
            }
            path == "profiles" -> reply(ex, 200, JSONObject().put("profiles", JSONArray(File(dir, "profiles.json").readText())))
            path == "contacts" && method == "GET" -> reply(ex, 200, contactsSince(0, emptySet()))
            path == "contacts" && method == "POST" -> reply(ex, 200, syncContacts(JSONObject(String(body))))
            path == "draft" && method == "POST" -> {
                val o = JSONObject(String(body))
                val drafts = File(dir, "drafts").apply { mkdirs() }
                val docs = o.optJSONArray("documents") ?: JSONArray()
                for (i in 0 until docs.length()) {
                    val d = docs.getJSONObject(i)
                    File(drafts, "${System.currentTimeMillis()}_${o.optString("job").ifBlank { "entwurf" }}_${safe(d.optString("name"))}")
                        .writeBytes(unb64u(d.optString("content")))
                }
                reply(ex, 200, JSONObject().put("ok", true).put("documents", docs.length()))
            }
            path == "faxes" && method == "POST" -> {
                if (edition() == "free") return reply(ex, 402, JSONObject().put("error", "needs_pro"))
                reply(ex, 200, JSONObject().put("id", startJob(JSONObject(String(body)))))
            }
            parts.size >= 2 && parts[0] == "faxes" -> {
                val job = synchronized(lock) { jobs[parts[1]] } ?: return reply(ex, 404, JSONObject().put("error", "unknown"))
                when {
                    parts.size == 3 && parts[2] == "report.pdf" -> {
                        val report = File(dir, "faxes/${parts[1]}/report.pdf")
                        if (!report.isFile) return reply(ex, 404, JSONObject().put("error", "no_report"))
                        send(ex, 200, "application/pdf", report.readBytes())
                    }
                    method == "DELETE" -> {
                        synchronized(lock) { if (job.optString("state") in listOf("queued", "sending")) job.put("state", "cancelled") }
                        reply(ex, 200, JSONObject().put("ok", true))
                    }
                    else -> reply(ex, 200, synchronized(lock) { JSONObject(job.toString()) })
                }
            }
            path == "received" -> reply(
                ex, 200,
                JSONObject().put("faxes", JSONArray(received().map { f ->
                    JSONObject().put("id", f.nameWithoutExtension).put("from", f.name.substringBefore('_'))
                        .put("received", f.lastModified()).put("seen", synchronized(lock) { seen.has(f.nameWithoutExtension) })
                })),
            )
            parts.size >= 2 && parts[0] == "received" -> {
                val fax = received().firstOrNull { it.nameWithoutExtension == parts[1] } ?: return reply(ex, 404, JSONObject().put("error", "unknown"))
                if (parts.size == 3 && parts[2] == "seen" && method == "POST") {
                    synchronized(lock) { seen.put(parts[1], System.currentTimeMillis()); save("seen.json", seen) }
                    reply(ex, 200, JSONObject().put("ok", true))
                } else {
                    send(ex, 200, "application/pdf", fax.readBytes())
                }
            }
            else -> reply(ex, 404, JSONObject().put("error", "unknown"))
        }
    }

    /** Ids (file names without .pdf) of the received faxes the devices have seen. */
    fun seenIds(): Set<String> = synchronized(lock) { seen.keys().asSequence().toSet() }

    private fun received() = File(dir, "received").listFiles { f -> f.name.endsWith(".pdf") }.orEmpty().sortedByDescending { it.lastModified() }

    private fun pair(ex: HttpExchange, o: JSONObject) {
        val code = synchronized(lock) {
            if (tries >= MAX_TRIES) return reply(ex, 429, JSONObject().put("error", "tries"))
            if (code == null || System.currentTimeMillis() > codeEnds || (o.optString("pc").isNotEmpty() && o.optString("pc") != pcId)) {
                return reply(ex, 410, JSONObject().put("error", "offer"))
            }
            code!!
        }
        val key = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(sha256("FrittenFax-Kopplung-1\n$code".toByteArray()), "AES"),
                GCMParameterSpec(128, unb64u(o.optString("nonce"))))
            cipher.doFinal(unb64u(o.optString("key")))
        }.getOrNull()
        if (key == null || b64u(sha256(key).copyOf(16)) != o.optString("device")) {
            val left = synchronized(lock) { ++tries; MAX_TRIES - tries }
            return reply(ex, if (left > 0) 403 else 429, JSONObject().put("error", if (left > 0) "code" else "tries"))
        }
        synchronized(lock) {
            devices.put(o.optString("device"), JSONObject().put("name", o.optString("name")).put("key", b64u(key)).put("paired", System.currentTimeMillis()))
            save("devices.json", devices)
            this.code = null
        }
        reply(ex, 200, JSONObject().put("pc", pcId).put("name", name).put("address", ex.localAddress.address.hostAddress).put("port", port))
    }

    /** The device id when the signature (HMAC over method, path, time, body hash) is right. */
    private fun authorize(ex: HttpExchange, method: String, path: String, body: ByteArray): String? {
        val id = ex.requestHeaders.getFirst("X-FF-Device") ?: return null
        val time = ex.requestHeaders.getFirst("X-FF-Time")?.toLongOrNull() ?: return null
        if (Math.abs(System.currentTimeMillis() - time) > 10 * 60_000L) return null
        val key = synchronized(lock) { devices.optJSONObject(id)?.optString("key") } ?: return null
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(unb64u(key), "HmacSHA256")) }
        val want = b64u(mac.doFinal("$method\n$path\n$time\n${b64u(sha256(body))}".toByteArray()))
        return id.takeIf { MessageDigest.isEqual(want.toByteArray(), (ex.requestHeaders.getFirst("X-FF-Sign") ?: "").toByteArray()) }
    }

    private fun edition() = props.getProperty("edition", "pro")

    private fun status() = synchronized(lock) {
        JSONObject().put("protocol", 1).put("name", name).put("version", "2.0-standin").put("edition", edition())
            .put("fax_running", jobs.values.any { it.optString("state") == "sending" })
            .put("license_valid", props.getProperty("license.key") != null)
            .put("license_tier", props.getProperty("license.tier", ""))
            .put("license_id", props.getProperty("license.id", ""))
            .put("credentials_allowed", props.getProperty("credentials.allowed") == "true")
            .put("new_received", File(dir, "received").list()?.size ?: 0)
            .put("queue_waiting", jobs.values.count { it.optString("state") == "queued" })
    }

    /** Stores the job's documents and fakes the line: one page every pageMs, then a report. */
    private fun startJob(o: JSONObject): String {
        val id = UUID.randomUUID().toString().take(12)
        val folder = File(dir, "faxes/$id").apply { mkdirs() }
        File(folder, "job.json").writeText(o.toString(2).replace(Regex("\"content\": \"[^\"]*\""), "\"content\": \"…\""))
        val docs = o.optJSONArray("documents") ?: JSONArray()
        var pages = 0
        for (i in 0 until docs.length()) {
            val d = docs.getJSONObject(i)
            val bytes = unb64u(d.optString("content"))
            File(folder, safe(d.optString("name").ifBlank { "fax.pdf" })).writeBytes(bytes)
            pages += runCatching { org.apache.pdfbox.Loader.loadPDF(bytes).use { it.numberOfPages } }.getOrDefault(0)
        }
        val number = o.optJSONArray("to")?.optString(0).orEmpty()
        val job = JSONObject().put("state", "queued").put("pages", pages + (if (o.optBoolean("cover")) 1 else 0)).put("sent_pages", 0)
        synchronized(lock) { jobs[id] = job }
        Thread({ run(id, job, number, folder) }, "companion-fax-$id").apply { isDaemon = true }.start()
        return id
    }

    private fun run(id: String, job: JSONObject, number: String, folder: File) {
        Thread.sleep(pageMs)
        val failing = props.getProperty("fail.numbers", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        while (true) {
            val end = synchronized(lock) {
                when {
                    job.optString("state") == "cancelled" -> return
                    number in failing -> JSONObject().put("state", "failed").put("message", "besetzt")
                    job.optInt("sent_pages") >= job.optInt("pages") -> JSONObject().put("state", "done")
                    else -> null.also { job.put("state", "sending") }
                }
            }
            if (end != null) {
                // The report is there before the job shows its end state.
                writeReport(File(folder, "report.pdf"), id, number, job, end.optString("state"))
                synchronized(lock) { end.keys().forEach { job.put(it, end.get(it)) } }
                return
            }
            Thread.sleep(pageMs)
            synchronized(lock) { if (job.optString("state") == "sending") job.put("sent_pages", job.optInt("sent_pages") + 1) }
        }
    }

    private fun writeReport(file: File, id: String, number: String, job: JSONObject, state: String) {
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { s ->
                s.beginText()
                s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                s.newLineAtOffset(60f, 720f)
                listOf("Sendebericht $name", "Auftrag $id", "An $number", "Status $state",
                    "Seiten ${job.optInt("sent_pages")}/${job.optInt("pages")}").forEach {
                    s.showText(it)
                    s.newLineAtOffset(0f, -18f)
                }
                s.endText()
            }
            doc.save(file)
        }
    }

    /**
     * Contact sync: entries newer than the PC's win (ties keep the PC's); answers with the PC's
     * "now" and the entries changed after [since] that the phone did not just send.
     */
    private fun syncContacts(o: JSONObject): JSONObject = synchronized(lock) {
        val got = o.optJSONArray("contacts") ?: JSONArray()
        val pushed = HashSet<String>()
        for (i in 0 until got.length()) {
            val c = got.getJSONObject(i)
            val key = c.optString("key").ifBlank { null } ?: continue
            pushed += key
            val mine = contacts.optJSONObject(key)
            if (mine != null && mine.optLong("updated") >= c.optLong("updated")) continue
            contacts.put(key, JSONObject(c.toString()).put("stamp", System.currentTimeMillis()))
        }
        save("contacts.json", contacts)
        contactsSince(o.optLong("since"), pushed)
    }

    private fun contactsSince(since: Long, skip: Set<String>): JSONObject = synchronized(lock) {
        val now = System.currentTimeMillis()
        val out = JSONArray()
        contacts.keys().forEach { key ->
            val c = contacts.getJSONObject(key)
            if (key !in skip && c.optLong("stamp") > since) out.put(JSONObject(c.toString()).apply { remove("stamp") })
        }
        JSONObject().put("now", now).put("contacts", out)
    }

    private fun discovery() {
        val buf = ByteArray(512)
        while (!udp.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { udp.receive(p) }.onFailure { return }
            val parts = String(p.data, 0, p.length).trim().split(' ')
            if (parts.size == 2 && parts[0] == "FFFIND1" && parts[1] == pcId) {
                val answer = "FFHERE1 $pcId $port".toByteArray()
                runCatching { udp.send(DatagramPacket(answer, answer.size, p.socketAddress)) }
            }
        }
    }

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) = send(ex, code, "application/json", o.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun load(name: String, empty: JSONObject): JSONObject =
        File(dir, name).takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: empty

    private fun save(name: String, o: JSONObject) = File(dir, name).writeText(o.toString(2))

    private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    companion object {
        const val MAX_TRIES = 5

        val DEFAULT_SETTINGS: JSONObject
            get() = JSONObject().put("ident", "+49 30 1234567").put("header", "Muster GmbH").put("calling", "301234567")
                .put("cover_company", "Muster GmbH\nHauptstr. 1\n10115 Berlin").put("cover_footer", "Muster GmbH · Berlin")
                .put("logo_png", "").put("country", "49").put("prefix", "").put("ecm", true).put("max_speed", 9600).put("retries", 4)

        val DEFAULT_PROFILES: JSONArray
            get() = JSONArray().put(JSONObject().put("id", "p1").put("name", "Vertrieb").put("calling", "301234568").put("header", "Muster Vertrieb").put("ident", "+49 30 1234568"))

        fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        fun unb64u(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

        @JvmStatic
        fun main(args: Array<String>) {
            val pc = CompanionPc(File(args.getOrElse(0) { "companion-pc" }), args.getOrNull(1)?.toInt() ?: 8382)
            println("${pc.name} auf 127.0.0.1:${pc.port}, Code ${pc.newCode(60)}")
            println(pc.qr())
        }
    }
}
