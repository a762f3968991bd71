/*
 * Holds the values that device management pushes as app restrictions, in one process-wide
 * StateFlow. The first call to values(context) reads the restrictions once and registers a
 * receiver, so each later restrictions-changed broadcast rereads them. Until that first call,
 * values stays at empty defaults. managedLicense checks a pushed key exactly like a typed one.
 * effective drops the box and pairing values unless the edition allows VERWALTUNG, and keeps only
 * the license.
 */
package com.obbelia.frittenfax.license

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import androidx.core.content.ContextCompat
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Von der Geräteverwaltung vorgegebene Werte (Android-App-Einschränkungen): ein Lizenzschlüssel,
 * FRITZ!Box-Adresse und Benutzer sowie ein Kopplungs-QR für das Begleitprogramm.
 */
object ManagedConfig {

    /** Leere Texte = nicht vorgegeben. */
    data class Values(
        val license: String = "",
        val boxHost: String = "",
        val boxUser: String = "",
        val begleiterQr: String = "",
    )

    /**
     * Keys looked up in the restrictions bundle by read.
     */
    private const val LICENSE = "lizenz"
    private const val BOX_HOST = "box_host"
    private const val BOX_USER = "box_user"
    private const val BEGLEITER_QR = "begleiter_qr"

    private val mutable = MutableStateFlow(Values())

    /**
     * Volatile so that the unsynchronized first check sees a flag set by another thread.
     */
    @Volatile private var watching = false

    val values: StateFlow<Values>
        get() = mutable.asStateFlow()

    /** Liest die Vorgaben und folgt ihren Änderungen (einmal gestartet). */
    fun values(context: Context): StateFlow<Values> {
        // The second check inside synchronized makes sure that concurrent first calls register
        // only one receiver.
        if (!watching) synchronized(this) {
            if (!watching) {
                watching = true
                val app = context.applicationContext
                // Reading before registering gives callers the current values at once instead of
                // waiting for a broadcast.
                read(app)
                ContextCompat.registerReceiver(
                    app,
                    object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) = read(context)
                    },
                    IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            }
        }
        return values
    }

    private fun read(context: Context) {
        // Without a RestrictionsManager the previous values stay. Trimming makes missing or
        // whitespace-only entries come out as empty, that is, as not set.
        val b = context.getSystemService(RestrictionsManager::class.java)?.applicationRestrictions ?: return
        mutable.value = Values(
            b.getString(LICENSE).orEmpty().trim(),
            b.getString(BOX_HOST).orEmpty().trim(),
            b.getString(BOX_USER).orEmpty().trim(),
            b.getString(BEGLEITER_QR).orEmpty().trim(),
        )
    }

    /** Die vorgegebene Lizenz, geprüft wie eine eingegebene; null ohne Vorgabe. */
    fun managedLicense(managed: Values, key: LicenseKey, blocked: Set<String>, today: LocalDate): LicenseInfo? =
        managed.license.takeIf { it.isNotBlank() }?.let { LicenseStore.check(it, key.publicKeyHex, blocked, today) }

    /** Die Vorgaben für Zugang und Kopplung wirken nur mit der Verwaltung ([Feature.VERWALTUNG]). */
    fun effective(values: Values, state: EditionState): Values =
        if (state.allows(Feature.VERWALTUNG)) values else Values(license = values.license)
}
