package com.obbelia.frittenfax.companion

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.obbelia.frittenfax.license.Edition
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.ui.LicenseInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Speicher der Kopplung mit dem PC (und des Kontakt-Abgleichs). */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "begleiter")

/**
 * Der Begleiter auf dem PC: Kopplung, Stand, Erreichbarkeit, Lizenz und Profile des PCs.
 */
object Companion {
    val PC_ID = stringPreferencesKey("pc_id")
    val PC_NAME = stringPreferencesKey("pc_name")
    val HOST = stringPreferencesKey("host")
    /** Zuletzt gesehene Adressen, neueste zuerst, durch Komma getrennt (höchstens 4). */
    val IPS = stringPreferencesKey("ips")
    val PORT = intPreferencesKey("port")
    val PAIRED_AT = longPreferencesKey("paired_at")
    val LAST_SEEN = longPreferencesKey("last_seen")
    /** Letzter Stand des PCs als JSON. */
    val STATUS = stringPreferencesKey("status")
    val LICENSE_OFFERED = stringPreferencesKey("license_offered")
    val REMOVED_BY_PC = stringPreferencesKey("removed_by_pc")
    /** Geräteschlüssel (b64u); bleibt beim Trennen erhalten. */
    val DEVICE_ID = stringPreferencesKey("device_id")
    val DEVICE_NAME = stringPreferencesKey("device_name")

    val client = CompanionClient()

    private val mutableReach = MutableStateFlow(CompanionReach.CHECKING)
    val reach: StateFlow<CompanionReach> = mutableReach.asStateFlow()

    /** Ein Faxprofil des PCs (Auswahl beim Senden über den PC). */
    data class PcProfile(val id: String, val name: String)

    fun pairingOf(prefs: Preferences): CompanionPairing? {
        val pcId = prefs[PC_ID] ?: return null
        return CompanionPairing(
            pcId,
            prefs[PC_NAME].orEmpty(),
            prefs[HOST].orEmpty(),
            prefs[LAST_SEEN] ?: 0L,
            prefs[STATUS]?.let { runCatching { CompanionStatus.fromJson(JSONObject(it)) }.getOrNull() },
        )
    }

    fun pairing(context: Context): Flow<CompanionPairing?> =
        PairingFlow(context.applicationContext.dataStore.data, this)

    fun removedByPc(context: Context): Flow<String?> = context.applicationContext.removedByPc

    suspend fun isPaired(context: Context): Boolean = pairing(context).first() != null

    /** Ziel der Anfragen an den gekoppelten PC; null ohne Kopplung. */
    suspend fun currentTarget(context: Context): CompanionTarget? {
        val prefs = context.applicationContext.dataStore.data.first()
        val pcId = prefs[PC_ID] ?: return null
        val key = prefs[DEVICE_ID]?.let { CompanionCrypto.unb64u(it) } ?: return null
        val hosts = (prefs[IPS].orEmpty().split(',') + prefs[HOST].orEmpty())
            .filter { it.isNotBlank() }.distinct()
        return CompanionTarget(pcId, CompanionCrypto.deviceIdOf(key), key, hosts, prefs[PORT] ?: PairOffer.DEFAULT_PORT)
    }

    /** Koppelt mit dem Angebot; ersetzt eine bestehende Kopplung. */
    suspend fun pair(context: Context, offer: PairOffer): PairResult {
        val store = context.applicationContext.dataStore
        val id = store.data.first()[DEVICE_ID]?.let { CompanionCrypto.unb64u(it) }
            ?: CompanionCrypto.newDeviceKey().also { key -> store.edit { writeDeviceId(it, key) } }
        val name = deviceName(context)
        val result = withContext(Dispatchers.IO) { pairWithClient(offer, id, name) }
        store.edit { writePairing(it, result, offer, System.currentTimeMillis()) }
        mutableReach.value = CompanionReach.READY
        return result
    }

    /** Trennt die Kopplung; der PC wird, wenn erreichbar, benachrichtigt. */
    suspend fun forget(context: Context) {
        currentTarget(context)?.let { target ->
            withContext(Dispatchers.IO) { runCatching { client.request(target, "DELETE", "pair", ByteArray(0), 5000) } }
        }
        context.applicationContext.dataStore.edit { forgetPairing(it) }
        mutableReach.value = CompanionReach.CHECKING
    }

    /**
     * Fragt den Stand des PCs ab und speichert ihn. [showChecking] zeigt währenddessen
     * „wird geprüft". Meldet der PC das Gerät als unbekannt, ist die Kopplung dort entfernt.
     */
    suspend fun refresh(context: Context, showChecking: Boolean = true) {
        val app = context.applicationContext
        val pairing = pairing(app).first() ?: return
        val target = currentTarget(app) ?: return
        if (showChecking) mutableReach.value = CompanionReach.CHECKING
        try {
            val resp = withContext(Dispatchers.IO) { fetchStatus(target) }
            val status = CompanionStatus.fromJson(resp.json())
            app.dataStore.edit {
                it.saveStatus(status, resp.host)
                it[PORT] = resp.port
            }
            mutableReach.value = CompanionReach.READY
            offerLicenseIfBetter(app, status, status.name.ifBlank { pairing.pcName }, false)
        } catch (e: CompanionException) {
            if (e.kind == CompanionException.Kind.UNPAIRED) {
                app.dataStore.edit {
                    it.recordRemovedBy(pairing)
                    forgetPairing(it)
                    forgetCompanionSync(it)
                }
            }
            mutableReach.value = CompanionReach.UNREACHABLE
        }
    }

    suspend fun deviceName(context: Context): String =
        context.applicationContext.dataStore.data.first()[DEVICE_NAME] ?: Build.MODEL.orEmpty()

    /** Neuer Gerätename; der gekoppelte PC erfährt ihn, wenn erreichbar. */
    suspend fun setDeviceName(context: Context, name: String) {
        context.applicationContext.dataStore.edit { it.setDeviceName(name) }
        val target = currentTarget(context) ?: return
        val body = JSONObject().put("name", deviceName(context)).toString().toByteArray()
        withContext(Dispatchers.IO) { runCatching { client.request(target, "POST", "device", body) } }
    }

    suspend fun clearRemovedNotice(context: Context) {
        context.applicationContext.dataStore.edit { clearRemovedNotice(it) }
    }

    suspend fun clearRemovedByPc(context: Context) = clearRemovedNotice(context)

    /** Der Lizenzschlüssel des PCs; null, wenn der PC keinen weitergibt. */
    suspend fun fetchLicense(context: Context): String? {
        val target = currentTarget(context) ?: return null
        return try {
            withContext(Dispatchers.IO) { client.request(target, "GET", "license") }
                .json().optString("key").ifBlank { null }
        } catch (e: CompanionException) {
            if (e.kind == CompanionException.Kind.SERVER && e.status == 404) null else throw e
        }
    }

    /**
     * Legt die Lizenz des PCs zur Übernahme vor, wenn sie gültig und besser als die bezahlte
     * Edition des Handys ist — nie bei verwalteter Lizenz oder in der Demo. Ohne [again] nur
     * einmal je Lizenz. False, wenn der Schlüssel nicht zu holen war.
     */
    suspend fun offerLicenseIfBetter(context: Context, status: CompanionStatus, pcName: String, again: Boolean): Boolean {
        if (!status.licenseValid) return true
        val state = Editions.awaitReady()
        val better = Edition.fromTier(status.licenseTier).rank > state.paidEdition.rank
        if (!better || state.managedLicense || state.demo) return true
        val store = context.applicationContext.dataStore
        if (!again && store.data.first()[LICENSE_OFFERED] == status.licenseId) return true
        val key = runCatching { fetchLicense(context) }.getOrNull() ?: return false
        LicenseInput.offer(key, pcName)
        store.edit { writeLicenseOffer(it, status) }
        return true
    }

    /** Die Faxprofile des PCs; leer, wenn er nicht antwortet. */
    suspend fun profiles(context: Context): List<PcProfile> {
        val target = currentTarget(context) ?: return emptyList()
        return runCatching {
            val arr = withContext(Dispatchers.IO) { client.request(target, "GET", "profiles") }.json().optJSONArray("profiles")
            (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
                .map { PcProfile(it.optString("id"), it.optString("name")) }
                .filter { it.id.isNotBlank() }
        }.getOrDefault(emptyList())
    }
}
