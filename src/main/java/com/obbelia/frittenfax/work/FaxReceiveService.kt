package com.obbelia.frittenfax.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.capi.ReceivedFax
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.LocalFaxes
import com.obbelia.frittenfax.fax.SipFaxReceiver
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fax.TiffToPdf
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.Feature
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Vordergrunddienst für den SIP-Faxempfang: hält [SipFaxReceiver.listen] am Laufen, solange der
 * Empfang eingeschaltet ist, legt jedes empfangene Fax als PDF in [LocalFaxes] ab (dort zeigt es
 * der Posteingang) und meldet es. Ein neuer Start übernimmt geänderte Zugangsdaten.
 */
class FaxReceiveService : Service() {
    @Volatile private var receiver: SipFaxReceiver? = null
    @Volatile private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channels(this)
        val note = NotificationCompat.Builder(this, CHANNEL_LISTEN)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.sipfax_listen_title))
            .setContentText(getString(R.string.sipfax_listen_text))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(LISTEN_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(LISTEN_ID, note)
        }
        // Neu starten, damit neue Einstellungen gelten.
        stopListening()
        worker = thread(isDaemon = true, name = "sipfax-dienst") { listen() }
        return START_STICKY
    }

    override fun onDestroy() {
        stopListening()
        super.onDestroy()
    }

    private fun stopListening() {
        receiver?.stop()
        worker?.interrupt()
        worker = null
    }

    private fun listen() {
        val app = applicationContext
        val store = SipFaxSettings(app)
        val (config, password, settings) = runBlocking { Triple(store.load(), store.password(), FaxSettings(app).load()) }
        if (!config.complete || !config.receive) {
            stopSelf()
            return
        }
        val sip = SipFaxReceiver(
            app, config, password,
            ident = settings.identNumber.ifEmpty { settings.callingNumber },
            ecm = settings.ecmEnabled,
            ringSeconds = config.ringSeconds,
            log = ::log,
            // Empfangen ist eine Funktion der Edition; ohne sie wird jeder Anruf abgewiesen.
            mayAccept = { Editions.allows(Feature.EMPFANG) },
        )
        receiver = sip
        val workDir = File(cacheDir, "sipfax")
        // Nur der zuletzt gestartete Thread hört zu; ein Neustart löst den alten ab.
        val me = Thread.currentThread()
        while (worker === me) {
            try {
                sip.listen(workDir) { fax -> file(app, fax) }
            } catch (e: Exception) {
                if (worker !== me) break
                log("SIP-Empfang gestoppt: ${e.message}")
                // Später erneut versuchen, z. B. nach einem Netzwechsel.
                try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { break }
            }
        }
    }

    private fun log(line: String) {
        android.util.Log.i("FrittenFax", line)
    }

    companion object {
        private const val CHANNEL_LISTEN = "sipfax_listen"
        private const val CHANNEL_RECEIVED = "sipfax_received"
        private const val LISTEN_ID = 4715
        private const val RECEIVED_ID = 4716
        private const val RETRY_MS = 60_000L

        private fun channels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_LISTEN, context.getString(R.string.sipfax_listen_channel), NotificationManager.IMPORTANCE_MIN),
            )
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_RECEIVED, context.getString(R.string.sipfax_received_channel), NotificationManager.IMPORTANCE_DEFAULT),
            )
        }

        /**
         * Legt [fax] als PDF mit einem Namen nach Art der Faxablage ab, merkt die Kennung der
         * Gegenstelle und meldet das Fax. Liefert die PDF-Datei, null wenn nichts lesbar war.
         */
        internal fun file(context: Context, fax: ReceivedFax): File? {
            val dir = LocalFaxes.dir(context)
            val stamp = SimpleDateFormat("dd.MM.yy_HH.mm", Locale.GERMANY).format(Date(fax.tiffFile.lastModified()))
            val number = fax.from.filter { it.isDigit() || it == '+' }.ifEmpty { "unbekannt" }
            var pdf = File(dir, "${stamp}_Telefax.$number.pdf")
            var n = 2
            while (pdf.exists()) pdf = File(dir, "${stamp}_${n++}_Telefax.$number.pdf")
            val pages = try {
                TiffToPdf.convert(fax.tiffFile, pdf)
            } finally {
                fax.tiffFile.delete()
            }
            if (pages == 0) return null
            if (fax.faxId.isNotBlank()) {
                val idents = File(dir, "idents.json")
                val o = runCatching { JSONObject(idents.readText()) }.getOrDefault(JSONObject())
                idents.writeText(o.put(pdf.name, fax.faxId.trim()).toString())
            }
            channels(context)
            val note: Notification = NotificationCompat.Builder(context, CHANNEL_RECEIVED)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.sipfax_received_title, fax.from.ifEmpty { fax.faxId }))
                .setContentText(context.resources.getQuantityString(R.plurals.sipfax_received_pages, pages, pages))
                .setAutoCancel(true)
                .build()
            runCatching { context.getSystemService(NotificationManager::class.java)?.notify(RECEIVED_ID, note) }
            return pdf
        }
    }
}
