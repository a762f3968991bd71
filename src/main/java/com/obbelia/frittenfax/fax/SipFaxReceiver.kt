/*
 * Answers incoming SIP calls and receives faxes from them. `listen` blocks the calling thread. It
 * builds the agent through `makeAgent` and gives each incoming call its own daemon thread running
 * `handle`. It then waits for registration and polls until `stop()` clears `running`. `handle`
 * screens the call, lets it ring, answers and waits for CONNECTED. It then runs a `SipFaxSession`
 * under a wake lock and a Wi-Fi lock and hands any received pages to `onFax`. `agent` and
 * `running` are volatile because `stop()` and `localSipPort` are used from other threads.
 */
package com.obbelia.frittenfax.fax

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import com.obbelia.frittenfax.capi.ReceivedFax
import com.obbelia.frittenfax.phone.SipCall
import com.obbelia.frittenfax.phone.SipUserAgent
import java.io.File
import kotlin.concurrent.thread

/**
 * Empfängt Faxe als SIP-Telefon, je nach Konfiguration per G.711 oder T.38.
 */
class SipFaxReceiver(
    context: Context,
    private val config: SipFaxConfig,
    private val password: String,
    private val ident: String,
    /** Fehlerkorrektur (ECM) anbieten. */
    private val ecm: Boolean,
    /** Sekunden bis zum Annehmen (0 bis 30); 0 = sofort. */
    private val ringSeconds: Int,
    private val log: (String) -> Unit,
    /** Darf dieser Anruf überhaupt angenommen werden? */
    private val mayAccept: () -> Boolean = { true },
    /** Auf eine gültige SIP-Anmeldung warten und bei einem 4xx-Ergebnis abbrechen. */
    private val requireRegistration: Boolean = true,
    /** Erzeugt den SIP-User-Agent. */
    private val makeAgent: () -> SipUserAgent = {
        SipUserAgent(config.account(password), { sipDnsServers(context) }, log = log)
    },
) {
    private val app = context.applicationContext
    // Set by `listen`; `stop()` and `localSipPort` read it from other threads.
    @Volatile private var agent: SipUserAgent? = null
    // Only `stop()` changes it, and nothing here sets it back to true.
    @Volatile private var running = true

    /** Lokaler SIP-Port des User-Agents; 0, solange keiner läuft. */
    val localSipPort: Int
        get() = agent?.localSipPort ?: 0

    // Throws `IllegalStateException` with the agent's `regText` if start fails, if registration
    // takes longer than 15 s, or if a 4xx registration code appears later.
    fun listen(workDir: File, onFax: (ReceivedFax) -> Unit) {
        workDir.mkdirs()
        val ua = makeAgent()
        // Stored before `start()`, so `stop()` can reach the agent during startup.
        agent = ua
        ua.setOnIncoming { call ->
            // In einem eigenen Thread: das Empfangen dauert.
            thread(isDaemon = true, name = "sipfax-empfang") { handle(call, workDir, onFax) }
        }
        if (!ua.start()) throw IllegalStateException(ua.regText)
        // Höchstens 15 s auf die SIP-Anmeldung warten.
        if (requireRegistration && !ua.waitRegistered(15_000)) {
            ua.stop(1_000)
            throw IllegalStateException(ua.regText)
        }
        log("SIP-Empfang bereit: ${ua.regText}")
        // Polls every 500 ms, so after `stop()` the loop ends within about half a second.
        while (running) {
            Thread.sleep(500)
            // Only 4xx codes end the loop: with `registered` false, a 403 throws, while a 503
            // keeps polling.
            if (requireRegistration && !ua.registered && ua.regCode in 400..499) {
                ua.stop(1_000)
                throw IllegalStateException(ua.regText)
            }
        }
        ua.stop(2_000)
    }

    // Meant to be called from another thread while `listen` blocks; the agent is stopped here and
    // again by `listen` on its way out.
    fun stop() {
        running = false
        agent?.stop(1_000)
    }

    private fun handle(call: SipCall, workDir: File, onFax: (ReceivedFax) -> Unit) {
        val asserted = call.assertedNumber
        // Prefers the asserted number and falls back to the remote number; both may be empty,
        // which is logged as unknown.
        val number = asserted.ifEmpty { call.remoteNumber }
        log("SIP: Anruf von ${number.ifEmpty { "unbekannt" }}")

        if (!mayAccept()) {
            // Refused with SIP 480 before any ringing.
            call.reject(480)
            return
        }

        // Klingeln lassen, höchstens 30 s.
        val deadline = System.currentTimeMillis() + ringSeconds.coerceIn(0, 30) * 1000L
        // Polling every 50 ms notices a caller hang-up early.
        while (System.currentTimeMillis() < deadline && !call.ended) Thread.sleep(50)
        if (call.ended) {
            log("SIP: Anrufer hat vor dem Annehmen aufgelegt")
            return
        }

        // T.38 laut Konfiguration anbieten.
        call.setT38Mode(config.t38)
        call.answer()
        // Bis zu 10 s warten, bis der Anruf verbunden ist.
        val established = System.currentTimeMillis() + 10_000
        while (call.state != SipCall.State.CONNECTED &&
            !call.ended &&
            System.currentTimeMillis() < established
        ) Thread.sleep(20)
        // Covers both the 10 s timeout and a caller who hung up meanwhile.
        if (call.state != SipCall.State.CONNECTED) {
            log("SIP: keine Bestätigung des Anrufers")
            call.hangup()
            return
        }

        // The millisecond timestamp keeps files from separate calls apart.
        val tiffFile = File(workDir, "sip_${System.currentTimeMillis()}.tif")
        // CPU und WLAN wach halten, solange der Empfang läuft.
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FrittenFax:sipfax")
        // Any failure creating the Wi-Fi lock yields null, and the receive goes on without it; the
        // lock is made non-reference-counted so one release frees it.
        val wifiLock = runCatching {
            app.getSystemService(WifiManager::class.java)?.createWifiLock(
                if (Build.VERSION.SDK_INT >= 29) {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                },
                "FrittenFax:sipfax",
            )?.apply { setReferenceCounted(false) }
        }.getOrNull()
        val t0 = System.currentTimeMillis()
        try {
            // The 40-minute timeout frees the CPU even if the session hangs; the `finally` block
            // normally releases it earlier.
            wake.acquire(40 * 60 * 1000L)
            wifiLock?.acquire()
            val result = SipFaxSession(
                call = call,
                caller = false,
                tiffFile = tiffFile,
                ident = ident,
                headerText = "",
                ecm = ecm,
                minBitRate = 0,
                log = log,
                timeoutSeconds = 30,
            ).run()
            log("SIP-Empfang: ${result.pages} Seite(n), ${if (result.usedT38) "T.38" else "G.711"}, Ergebnis ${result.result}")
            // Partial faxes are still delivered and only marked incomplete. A run with no pages
            // deletes the file.
            if (result.pages > 0 && tiffFile.isFile) {
                onFax(
                    ReceivedFax(
                        tiffFile = tiffFile,
                        pageCount = result.pages,
                        complete = result.done && result.result == 0,
                        faxId = result.remoteIdent,
                        from = number,
                        speed = result.bitRate,
                        durationSeconds = ((System.currentTimeMillis() - t0) / 1000).toInt(),
                    ),
                )
            } else {
                tiffFile.delete()
            }
        } finally {
            // `isHeld` is checked because the timed wake lock may already have expired.
            if (wake.isHeld) wake.release()
            if (wifiLock?.isHeld == true) wifiLock.release()
        }
    }
}
