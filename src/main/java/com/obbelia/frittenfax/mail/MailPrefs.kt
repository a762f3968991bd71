/*
 * Stores the mail settings that are not credentials, the text templates, the recent addresses, the
 * forward log and the last forwarding error, all in the app's shared DataStore. Each read takes
 * one snapshot through prefs(), and each write goes through store.edit. Templates and recent
 * addresses are kept as JSON arrays in string keys, and the forward log as a JSON object keyed by
 * fax ID. Methods that change a list or log read the current value first and then write the whole
 * rebuilt value back. MailForwarder uses forwardLog to skip faxes already sent, then markForward
 * after a successful send.
 */
package com.obbelia.frittenfax.mail

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.obbelia.frittenfax.data.appDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/** Mail-Einstellungen, die keine Zugangsdaten sind: Absendername, Signatur, Vorlagen, zuletzt benutzte Adressen. */
data class MailPreferences(
    val senderName: String = "",
    val signature: String = "",
    val noticeByDefault: Boolean = false,
    val noticeText: String = "",
    val copyToSelf: Boolean = false,
    val replyTo: String = "",
    val useMailApp: Boolean = false,
    val mailApp: String = "",
) {
    /** Hinweis (wenn voreingestellt) und Signatur, für den Text neuer Mails. */
    val footer: String
        get() = listOf(noticeText.takeIf { noticeByDefault }, signature).filter { !it.isNullOrBlank() }.joinToString("\n\n")
}

/** Eine Textvorlage für Betreff und Nachricht. */
data class MailTemplate(val id: String, val name: String, val subject: String, val body: String)

/** Wann ein empfangenes Fax weitergeleitet wurde, und als welcher Auftrag. */
data class ForwardState(val time: Long, val jobId: String)

/** Zugriff auf die Mail-Einstellungen im gemeinsamen DataStore der App. */
class MailPrefs(context: Context) {

    private val store = context.applicationContext.appDataStore

    /**
     * first() returns the values stored at this moment once, rather than following later changes.
     */
    private suspend fun prefs(): Preferences = store.data.first()

    /**
     * A missing key falls back to the same default as the MailPreferences constructor, so an empty
     * store yields MailPreferences().
     */
    suspend fun load(): MailPreferences = prefs().let { p ->
        MailPreferences(
            senderName = p[SENDER_NAME] ?: "",
            signature = p[SIGNATURE] ?: "",
            noticeByDefault = p[NOTICE_DEFAULT] ?: false,
            noticeText = p[NOTICE_TEXT] ?: "",
            copyToSelf = p[COPY_SELF] ?: false,
            replyTo = p[REPLY_TO] ?: "",
            useMailApp = p[USE_APP] ?: false,
            mailApp = p[MAIL_APP] ?: "",
        )
    }

    suspend fun save(m: MailPreferences) { store.edit { it.savePreferences(m) } }

    suspend fun clear() { store.edit { it.clearPreferences() } }

    suspend fun setMailApp(packageName: String) { store.edit { it.setMailApp(packageName) } }

    suspend fun setUseMailApp(on: Boolean) { store.edit { it.setUseMailApp(on) } }

    /**
     * Stays false until dismissHint has stored HINT_DONE.
     */
    suspend fun hintDone(): Boolean = prefs()[HINT_DONE] ?: false

    suspend fun dismissHint() { store.edit { it.dismissHint() } }

    /** Zuletzt benutzte Adressen, neueste zuerst. */
    suspend fun recents(): List<MailAddress> =
        MailAddress.list(prefs()[RECENTS]?.let { runCatching { JSONArray(it) }.getOrNull() })

    /** Merkt sich [delivered] vor den bekannten Adressen. */
    suspend fun remember(delivered: List<MailAddress>) {
        // The recent addresses are read before the edit, and the merged list replaces the whole
        // stored array.
        val merged = RecentAddresses.merge(delivered, recents())
        store.edit { it.rememberRecents(JSONArray(merged.map { a -> a.toJson() })) }
    }

    suspend fun templates(): List<MailTemplate> {
        // A missing or unparseable value gives an empty list instead of an error, and optString
        // turns missing fields into empty strings.
        val arr = prefs()[TEMPLATES]?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MailTemplate(o.optString("id"), o.optString("name"), o.optString("subject"), o.optString("body"))
        }
    }

    /**
     * The new template is appended with a random UUID as its id and a trimmed name, while subject
     * and body are kept as given.
     */
    suspend fun addTemplate(name: String, subject: String, body: String) =
        writeTemplates(templates() + MailTemplate(UUID.randomUUID().toString(), name.trim(), subject, body))

    /**
     * An unknown id rewrites the list unchanged.
     */
    suspend fun removeTemplate(id: String) = writeTemplates(templates().filter { it.id != id })

    private suspend fun writeTemplates(list: List<MailTemplate>) {
        // Writes the same four fields that templates() reads back.
        val arr = JSONArray(list.map {
            JSONObject().put("id", it.id).put("name", it.name).put("subject", it.subject).put("body", it.body)
        })
        store.edit { it[TEMPLATES] = arr.toString() }
    }

    /** Weiterleitungs-Protokoll: Fax-ID → [ForwardState]. */
    suspend fun forwardLog(): Map<String, ForwardState> {
        // A missing or unreadable log gives an empty map, so every fax then counts as not yet
        // forwarded.
        val o = prefs()[FORWARD_LOG]?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        // Each key is a fax ID, and optLong and optString give 0 and an empty string for missing
        // fields.
        return o.keys().asSequence().associateWith { k ->
            o.getJSONObject(k).let { ForwardState(it.optLong("time"), it.optString("job")) }
        }
    }

    /** Vermerkt die Weiterleitung von [faxId]; es bleiben die neuesten [FORWARD_LOG_MAX] Einträge. */
    suspend fun markForward(faxId: String, state: ForwardState) {
        // Map plus pair replaces an existing entry for the same faxId. After sorting, take keeps
        // at most FORWARD_LOG_MAX entries, so with 201 entries the last one in sort order is
        // dropped.
        val entries = (forwardLog() + (faxId to state)).entries
            .sortedWith(MailPrefsMarkForwardComparator())
            .take(FORWARD_LOG_MAX)
        // The object is rebuilt from scratch, so entries cut off by take disappear from storage.
        val json = JSONObject()
        entries.forEach { (k, v) -> json.put(k, JSONObject().put("time", v.time).put("job", v.jobId)) }
        store.edit { it.markForwardLog(json) }
    }

    /** Text des letzten Weiterleitungsfehlers, leer wenn keiner. */
    suspend fun forwardNotice(): String = prefs()[FORWARD_NOTICE] ?: ""

    /**
     * MailForwarder writes the error text here when forwarding fails and clears it after a
     * successful forward.
     */
    suspend fun setForwardNotice(text: String) { store.edit { it[FORWARD_NOTICE] = text } }

    suspend fun clearForwardNotice() { store.edit { it.clearForwardNotice() } }

    companion object {
        val SENDER_NAME = stringPreferencesKey("mail_sender_name")
        val SIGNATURE = stringPreferencesKey("mail_signature")
        val NOTICE_TEXT = stringPreferencesKey("mail_notice_text")
        val REPLY_TO = stringPreferencesKey("mail_reply_to")
        val MAIL_APP = stringPreferencesKey("mail_app")
        val TEMPLATES = stringPreferencesKey("mail_templates")
        val RECENTS = stringPreferencesKey("mail_recents")
        val FORWARD_LOG = stringPreferencesKey("mail_forward_log")
        val NOTICE_DEFAULT = booleanPreferencesKey("mail_notice_default")
        val COPY_SELF = booleanPreferencesKey("mail_copy_self")
        val USE_APP = booleanPreferencesKey("mail_use_app")
        val HINT_DONE = booleanPreferencesKey("mail_hint_done")
        val FORWARD_NOTICE = stringPreferencesKey("mail_forward_notice")
        /**
         * The upper bound on forward log entries kept by markForward.
         */
        private const val FORWARD_LOG_MAX = 200
    }
}
