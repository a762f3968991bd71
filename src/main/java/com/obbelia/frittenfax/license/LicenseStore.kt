package com.obbelia.frittenfax.license

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

internal val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "lizenz")

/**
 * Gespeicherter Lizenzschlüssel, Sperrliste, gezeigte Hinweise und die Bestands-Kennzeichen.
 * Geprüft wird jeder Schlüssel mit dem eingebauten öffentlichen Schlüssel ([key]).
 */
class LicenseStore(context: Context) {

    private val store = context.applicationContext.licenseDataStore

    val key = LicenseKey

    val prefs: Flow<Preferences> = store.data

    /** Das Urteil über den gespeicherten Schlüssel, bei jeder Änderung neu. */
    val info: Flow<LicenseInfo> = LicenseInfoFlow(prefs, this)

    /** Die Nummern der gespeicherten, gültig signierten Sperrliste. */
    fun blockedOf(prefs: Preferences): Set<String> =
        Blocklist.parse(prefs[BLOCKLIST], key.publicKeyHex)?.ids ?: emptySet()

    fun infoOf(prefs: Preferences, today: LocalDate): LicenseInfo =
        check(prefs[TEXT], key.publicKeyHex, blockedOf(prefs), today)

    fun evaluate(prefs: Preferences): LicenseInfo = infoOf(prefs, LocalDate.now())

    /** Prüft einen Schlüsseltext, ohne ihn zu speichern. */
    suspend fun preview(text: String): LicenseInfo =
        check(text, key.publicKeyHex, blockedOf(prefs.first()), LocalDate.now())

    /** Speichert den Schlüssel aus [text] (ohne Text drumherum). */
    suspend fun save(text: String) {
        val pure = LicenseKey.extract(text) ?: return
        store.edit { saveEdit(it, pure) }
    }

    suspend fun remove() {
        store.edit { removeEdit(it) }
    }

    suspend fun markNotice(tag: String) {
        store.edit { markNoticeEdit(it, tag) }
    }

    suspend fun migrated150(): Boolean = prefs.first()[MIGRATED_150] == true

    suspend fun setLegacy14(value: Boolean) {
        store.edit { setLegacy14Edit(it, value) }
    }

    suspend fun setMigrated150() {
        store.edit { setMigrated150Edit(it) }
    }

    /** Übernimmt eine Sperrliste, wenn sie gültig und neuer als die gespeicherte ist. */
    suspend fun saveBlocklist(incoming: BlocklistData?): Blocklist.SaveResult {
        val result = Ref.ObjectRef<Blocklist.SaveResult>()
        result.element = Blocklist.SaveResult.INVALID
        store.edit { saveBlocklistEdit(it, result, this, incoming) }
        return result.element
    }

    /**
     * Holt die Sperrliste von ihrer Adresse ([BLOCKLIST_URL], sonst [Blocklist.URL]) und übernimmt
     * sie; ohne Netz oder mit ungültiger Liste bleibt die gespeicherte.
     */
    suspend fun refreshBlocklist(userAgent: String): Blocklist.SaveResult {
        val url = prefs.first()[BLOCKLIST_URL] ?: Blocklist.URL
        val text = BlocklistFetcher.fetch(url, userAgent)
        return saveBlocklist(Blocklist.parse(text, key.publicKeyHex))
    }

    companion object {
        val TEXT = stringPreferencesKey("lizenz_text")
        val BLOCKLIST = stringPreferencesKey("sperrliste")
        /** Adresse der Sperrliste, wenn nicht die veröffentlichte. */
        val BLOCKLIST_URL = stringPreferencesKey("sperrliste_url")
        val NOTICES = stringSetPreferencesKey("hinweise")
        val LEGACY_14 = booleanPreferencesKey("bestand_14")
        val MIGRATED_150 = booleanPreferencesKey("migriert_150")

        /** Kontext der Lizenzsignatur, wie [Blocklist] ihn für die Sperrliste hat. */
        private val CONTEXT = "FrittenFax-Lizenz-1\n".toByteArray(Charsets.UTF_8)

        fun legacyOf(prefs: Preferences): Boolean = prefs[LEGACY_14] == true

        /**
         * Prüft einen Schlüsseltext gegen den öffentlichen Schlüssel [publicKeyHex], die gesperrten
         * Nummern [blocked] und den Tag [today]. Gültig ist er nur, wenn alles stimmt; sonst nennt
         * [LicenseInfo.reason] den ersten Fehler.
         */
        fun check(text: String?, publicKeyHex: String, blocked: Set<String>, today: LocalDate): LicenseInfo {
            if (LicenseCodec.compact(text).isEmpty()) return LicenseInfo(reason = LicenseReason.MISSING)
            val token = LicenseKey.extract(text) ?: return LicenseInfo(reason = LicenseReason.FORMAT)
            val pub = LicenseCodec.fromHex(publicKeyHex)?.takeIf { it.size == 32 }
                ?: return LicenseInfo(reason = LicenseReason.NO_PUBLIC_KEY)
            val p = token.split('.')
            val payload = LicenseCodec.unb64(p[1]) ?: return LicenseInfo(reason = LicenseReason.FORMAT)
            val sig = LicenseCodec.unb64(p[2]) ?: return LicenseInfo(reason = LicenseReason.FORMAT)
            if (!LicenseCodec.verify(pub, CONTEXT + payload, sig)) {
                return LicenseInfo(reason = LicenseReason.SIGNATURE)
            }
            val o = LicenseCodec.parseObject(payload) ?: return LicenseInfo(reason = LicenseReason.FORMAT)
            if (!LicenseCodec.equalsOne(o["v"])) {
                // Ein Schlüssel eines neueren Formats braucht eine neuere App.
                val newer = ((o["v"] as? Number)?.toInt() ?: 0) > 1
                return LicenseInfo(reason = if (newer) LicenseReason.VERSION else LicenseReason.FORMAT)
            }
            val id = LicenseCodec.text(o["id"])
            val validUntil = LicenseCodec.text(o["gueltig_bis"])
            val updatesUntil = LicenseCodec.text(o["updates_bis"])
            if (id.isEmpty() ||
                (validUntil.isNotEmpty() && LicenseCodec.isoDate(validUntil) == null) ||
                (updatesUntil.isNotEmpty() && LicenseCodec.isoDate(updatesUntil) == null)
            ) {
                return LicenseInfo(reason = LicenseReason.FORMAT)
            }
            val info = LicenseInfo(
                valid = false,
                reason = LicenseReason.OK,
                id = id,
                customer = LicenseCodec.text(o["kunde"]),
                edition = Edition.fromTier(LicenseCodec.text(o["edition"])),
                validUntil = validUntil,
                updatesUntil = updatesUntil,
                seats = (o["plaetze"] as? Number)?.toInt() ?: 0,
                isTrial = !LicenseCodec.falsy(o["test"]),
            )
            return when {
                // Ein Schlüssel schaltet immer eine bezahlte Edition frei; FREE ist keine Stufe.
                info.edition == Edition.FREE -> info.copy(reason = LicenseReason.TIER)
                id in blocked -> info.copy(reason = LicenseReason.BLOCKED)
                validUntil.isNotEmpty() && today.isAfter(LicenseCodec.isoDate(validUntil)!!) ->
                    info.copy(reason = LicenseReason.EXPIRED)
                else -> info.copy(valid = true)
            }
        }
    }
}
