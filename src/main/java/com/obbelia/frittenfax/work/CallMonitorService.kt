package com.obbelia.frittenfax.work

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
import com.obbelia.frittenfax.data.CredentialStore
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Vordergrunddienst für den Anrufmonitor der FRITZ!Box (TCP-Port 1012, eine Zeile je Ereignis,
 * z. B. `17.12.26 09:12:33;RING;0;0301234567;0309876;SIP0;`): meldet jeden eingehenden Anruf.
 * Bricht die Verbindung ab, wird sie nach einer Minute neu aufgebaut.
 */
class CallMonitorService : Service() {
    @Volatile private var worker: Thread? = null
    @Volatile private var socket: Socket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channels(this)
        val note = NotificationCompat.Builder(this, CHANNEL_RUNNING)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.monitor_running))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(RUNNING_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(RUNNING_ID, note)
        }
        // Neu starten, damit geänderte Zugangsdaten gelten.
        stopMonitor()
        worker = thread(isDaemon = true, name = "anrufmonitor") { monitor() }
        return START_STICKY
    }

    override fun onDestroy() {
        stopMonitor()
        super.onDestroy()
    }

    private fun stopMonitor() {
        worker?.interrupt()
        worker = null
        runCatching { socket?.close() }
    }

    private fun monitor() {
        val host = runBlocking { CredentialStore(applicationContext).load() }?.host
        if (host == null) {
            stopSelf()
            return
        }
        val me = Thread.currentThread()
        while (worker === me) {
            try {
                Socket().use { s ->
                    socket = s
                    s.connect(InetSocketAddress(host, PORT), 10_000)
                    s.getInputStream().bufferedReader().forEachLine { line ->
                        ringingNumber(line)?.let { notifyCall(it) }
                    }
                }
            } catch (_: Exception) {
                // Box nicht erreichbar oder Verbindung getrennt.
            }
            if (worker !== me) break
            try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { break }
        }
    }

    private fun notifyCall(number: String) {
        if (!notificationsAllowed(this)) return
        val note = NotificationCompat.Builder(this, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.monitor_ring, number.ifEmpty { getString(R.string.fax_notif_unknown) }))
            .setContentIntent(openApp(this, RING_ID))
            .setAutoCancel(true)
            .build()
        notifySafely(this, RING_ID, note)
    }

    companion object {
        private const val PORT = 1012
        private const val CHANNEL_RUNNING = "monitor_running"
        private const val CHANNEL_CALLS = "monitor_calls"
        private const val RUNNING_ID = 4717
        private const val RING_ID = 4718
        private const val RETRY_MS = 60_000L

        /** Die Nummer des Anrufers einer RING-Zeile; null für andere Zeilen. */
        fun ringingNumber(line: String): String? {
            val parts = line.split(';')
            return if (parts.size > 3 && parts[1] == "RING") parts[3] else null
        }

        private fun channels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_RUNNING, context.getString(R.string.monitor_running), NotificationManager.IMPORTANCE_MIN),
            )
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_CALLS, context.getString(R.string.monitor_channel), NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }
}
