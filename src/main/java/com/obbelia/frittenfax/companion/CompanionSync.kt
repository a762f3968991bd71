package com.obbelia.frittenfax.companion

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.RecipientStore
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.SenderProfile
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Abgleich mit dem gekoppelten PC: Kontakte in beide Richtungen, Einstellungen und Profile
 * vom PC, Entwürfe an den PC.
 */
object CompanionSync {
    /** Zeitstempel des PCs ("now") aus dem letzten Abgleich: ab da holt der nächste Änderungen. */
    val SYNC_SINCE = longPreferencesKey("sync_since")
    /** Bis hierher sind lokale Änderungen an den PC geschickt. */
    val SYNC_PUSHED = longPreferencesKey("sync_pushed")
    val SYNC_LAST = longPreferencesKey("sync_last")
    /** Der erste Abgleich (mit Bestätigung) ist gelaufen. */
    val SYNC_DONE = booleanPreferencesKey("sync_done")

    private const val WORK_SOON = "companion_sync_soon"
    private const val WORK_DAILY = "companion_sync_daily"

    /** Was sich vom PC übernehmen lässt. */
    enum class Item { IDENT, HEADER, CALLING, COMPANY, FOOTER, LOGO, PROFILES, COUNTRY, PREFIX, ECM, SPEED, RETRIES, CREDENTIALS }

    /** Einstellungen des PCs (GET settings), seine Profile und, wenn erlaubt und erbeten, die Zugangsdaten. */
    class PcSettings(
        val json: JSONObject,
        val profiles: List<SenderProfile>,
        val credentials: JSONObject? = json.optJSONObject("credentials"),
    )

    sealed class SyncResult {
        /** Erster Abgleich: verschiedene Einträge würden überschrieben, erst nachfragen. */
        class NeedsConfirm(val preview: ContactSync.Preview) : SyncResult()
        class Done(val fromPc: Int, val toPc: Int) : SyncResult()
        class Failed(val error: Throwable) : SyncResult()
    }

    /** Ein Abgleich läuft; Änderungen an den Kontakten planen dann keinen neuen. */
    @Volatile
    var syncing = false
        private set

    suspend fun firstDone(context: Context): Boolean =
        context.applicationContext.dataStore.data.first()[SYNC_DONE] == true

    suspend fun lastSync(context: Context): Long =
        context.applicationContext.dataStore.data.first()[SYNC_LAST] ?: 0L

    private suspend fun target(context: Context): CompanionTarget =
        Companion.currentTarget(context) ?: throw CompanionException(CompanionException.Kind.UNPAIRED)

    /**
     * Kontakte abgleichen: die eigenen Änderungen seit dem letzten Abgleich an den PC, seine
     * zurück. Beim ersten Abgleich ohne [confirmOverwrite] erst die Vorschau, wenn Einträge
     * verschieden sind.
     */
    suspend fun syncContacts(context: Context, confirmOverwrite: Boolean): SyncResult {
        try {
            val app = context.applicationContext
            val target = target(app)
            val prefs = app.dataStore.data.first()
            val store = RecipientStore(app)
            val first = prefs[SYNC_DONE] != true
            if (first && !confirmOverwrite) {
                val all = withContext(Dispatchers.IO) { Companion.client.request(target, "GET", "contacts") }
                    .json().optJSONArray("contacts") ?: JSONArray()
                val preview = ContactSync.preview(store.load(), all)
                if (preview.different > 0) return SyncResult.NeedsConfirm(preview)
            }
            val since = if (first) 0L else prefs[SYNC_SINCE] ?: 0L
            val pushed = if (first) 0L else prefs[SYNC_PUSHED] ?: 0L
            val now = System.currentTimeMillis()
            val changes = ContactSync.changes(store.load(), pushed)
            val body = JSONObject().put("since", since).put("contacts", changes).toString().toByteArray()
            val got = withContext(Dispatchers.IO) { Companion.client.request(target, "POST", "contacts", body) }.json()
            val remote = got.optJSONArray("contacts") ?: JSONArray()
            var fromPc = 0
            // The book is written only when the PC sent something, so a sync without news does not
            // count as a change that plans the next sync.
            if (remote.length() > 0) {
                syncing = true
                try {
                    withContext(Dispatchers.IO) {
                        store.update { book ->
                            fromPc = ContactSync.merge(book, remote)
                            book.pruneTombstones()
                        }
                    }
                } finally {
                    syncing = false
                }
            }
            app.dataStore.edit { syncContactsState(it, got, since, now) }
            return SyncResult.Done(fromPc, changes.length())
        } catch (e: Exception) {
            return SyncResult.Failed(e)
        }
    }

    /** Abgleich ohne Rückfrage, nur nach dem ersten bestätigten. */
    suspend fun syncQuietly(context: Context) {
        if (firstDone(context)) syncContacts(context, false)
    }

    /** Abgleich bald (nach einer Kontaktänderung), zusammengefasst. */
    fun scheduleSoon(context: Context) {
        val request = OneTimeWorkRequestBuilder<CompanionSyncWorker>()
            .setInitialDelay(30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_SOON, ExistingWorkPolicy.REPLACE, request)
    }

    /** Täglicher Abgleich nach dem ersten. */
    fun scheduleDaily(context: Context) {
        val request = PeriodicWorkRequestBuilder<CompanionSyncWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_DAILY, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Stammdaten, Profile und (mit [wantCredentials]) Zugangsdaten vom PC. */
    suspend fun fetchSettings(context: Context, wantCredentials: Boolean): PcSettings {
        val target = target(context)
        return withContext(Dispatchers.IO) { fetchCompanionSettings(target, wantCredentials) }
    }

    /** Übernimmt die gewählten Einstellungsfelder; Zugangsdaten werden dafür frisch geholt. */
    suspend fun saveSettings(context: Context, pc: PcSettings, items: Set<Item>) {
        val json = pc.json
        val settings = FaxSettings(context)
        val d = settings.load()
        settings.save(
            d.copy(
                identNumber = if (Item.IDENT in items) json.optString("ident") else d.identNumber,
                header = if (Item.HEADER in items) json.optString("header") else d.header,
                callingNumber = if (Item.CALLING in items) json.optString("calling") else d.callingNumber,
                coverCompany = if (Item.COMPANY in items) json.optString("cover_company") else d.coverCompany,
                coverFooter = if (Item.FOOTER in items) json.optString("cover_footer") else d.coverFooter,
                countryCode = if (Item.COUNTRY in items) json.optString("country", d.countryCode) else d.countryCode,
                dialPrefix = if (Item.PREFIX in items) json.optString("prefix") else d.dialPrefix,
                ecmEnabled = if (Item.ECM in items) json.optBoolean("ecm", true) else d.ecmEnabled,
                maxSpeedBps = if (Item.SPEED in items) json.optInt("max_speed", d.maxSpeedBps) else d.maxSpeedBps,
                retries = if (Item.RETRIES in items) json.optInt("retries", d.retries) else d.retries,
            ),
        )
        if (Item.CREDENTIALS in items) {
            val creds = pc.credentials ?: fetchSettings(context, true).credentials
            if (creds != null && creds.optString("password").isNotBlank()) {
                CredentialStore(context).save(
                    FritzCredentials(creds.optString("host").ifBlank { "fritz.box" }, creds.optString("user"), creds.optString("password")),
                )
            }
        }
    }

    /** Übernimmt die gewählten Teile: Einstellungsfelder, Logo und Profile. */
    suspend fun apply(context: Context, pc: PcSettings, items: Set<Item>) {
        saveSettings(context, pc, items)
        withContext(Dispatchers.IO) { applyCompanionSync(items, context.applicationContext, pc) }
    }

    /** Schickt Dokumente als Entwurf an den PC, zu einem Scan-Auftrag [job] des PCs. Wirft bei Fehlern. */
    suspend fun sendToDraft(context: Context, docs: List<Pair<String, ByteArray>>, job: String = "") {
        val target = target(context)
        val documents = JSONArray()
        docs.forEach { (name, bytes) ->
            documents.put(JSONObject().put("name", name).put("content", CompanionCrypto.b64u(bytes)))
        }
        val body = JSONObject().put("documents", documents)
        if (job.isNotBlank()) body.put("job", job)
        withContext(Dispatchers.IO) { sendCompanionDraft(target, body) }
    }

    /** Die Lizenz des PCs zur Übernahme vorlegen. */
    suspend fun takePcLicense(context: Context, pairing: CompanionPairing) {
        val status = pairing.status ?: throw CompanionException(CompanionException.Kind.UNREACHABLE)
        if (!Companion.offerLicenseIfBetter(context, status, pairing.pcName, true)) {
            throw CompanionException(CompanionException.Kind.UNREACHABLE)
        }
    }

    /** Scan-Auftrag des PCs: „FFSCAN1:<pcId>:<auftrag>" → (pcId, auftrag); sonst null. */
    fun parseScanQr(raw: String): Pair<String, String>? {
        val parts = raw.trim().removePrefix("FFSCAN1:").split(':')
        if (!raw.trim().startsWith("FFSCAN1:") || parts.size != 2 || parts.any { it.isBlank() }) return null
        return parts[0] to parts[1]
    }

    /** PC vergessen: Kopplung trennen, der Abgleich beginnt danach von vorn. */
    suspend fun forget(context: Context) {
        Companion.forget(context)
        context.applicationContext.dataStore.edit { forgetCompanionSync(it) }
        WorkManager.getInstance(context).cancelUniqueWork(WORK_DAILY)
    }
}

/** Führt den geplanten Kontakt-Abgleich aus. */
class CompanionSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        CompanionSync.syncQuietly(applicationContext)
        return Result.success()
    }
}
