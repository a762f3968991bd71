/*
 * Models outbox jobs and their JSON form: a job holds recipients, subject, body, attachments,
 * state and attempt data. Each type writes itself with toJson and reads itself back with fromJson.
 * Reading is lenient: missing fields become empty strings, zero or empty lists, and an unknown
 * state falls back to DRAFT. MailAddress.parse also turns a typed recipient line into addresses.
 */
package com.obbelia.frittenfax.mail

import org.json.JSONArray
import org.json.JSONObject

/** Zustand eines Mail-Auftrags im Postausgang. */
enum class MailState { DRAFT, QUEUED, SENDING, FAILED, SENT, HANDED_OFF }

/** Eine Adresse mit, wo bekannt, einem Namen. */
data class MailAddress(val address: String, val name: String = "") {
    /** Name, sonst die Adresse. */
    val label: String get() = name.ifBlank { address }

    fun toJson(): JSONObject = JSONObject().put("address", address).put("name", name)

    companion object {
        fun fromJson(o: JSONObject) = MailAddress(o.optString("address"), o.optString("name"))

        // A null array gives an empty list. Each element must be an object, otherwise
        // getJSONObject throws.
        fun list(arr: JSONArray?): List<MailAddress> =
            if (arr == null) emptyList() else (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }

        /** "a@b.de, Name <c@d.de>" → Adressen; Teile ohne `@` fallen weg. */
        fun parse(text: String): List<MailAddress> =
            text.split(',', ';', '\n').map { it.trim() }.filter { '@' in it }.map { part ->
                val lt = part.indexOf('<')
                if (lt >= 0 && part.endsWith(">")) {
                    MailAddress(part.substring(lt + 1, part.length - 1).trim(), part.substring(0, lt).trim().trim('"'))
                } else MailAddress(part)
            }
    }
}

/** Ein Anhang; [file] ist der Dateiname im Ordner des Auftrags. */
data class MailAttachment(val name: String, val file: String, val size: Long) {
    fun toJson(): JSONObject = JSONObject().put("name", name).put("file", file).put("size", size)

    companion object {
        fun fromJson(o: JSONObject) = MailAttachment(o.optString("name"), o.optString("file"), o.optLong("size"))
    }
}

/** Ein Auftrag des Mail-Postausgangs. */
data class MailJob(
    val id: String,
    val state: MailState = MailState.DRAFT,
    val to: List<MailAddress> = emptyList(),
    val cc: List<MailAddress> = emptyList(),
    val subject: String = "",
    val body: String = "",
    val attachments: List<MailAttachment> = emptyList(),
    val created: Long = System.currentTimeMillis(),
    val sent: Long = 0L,
    val attempt: Int = 0,
    val error: String = "",
) {
    /** Erster Empfänger, weitere als „+n“. */
    val recipientLabel: String
        get() = (to + cc).let { all ->
            val first = all.firstOrNull()?.label ?: ""
            // With three recipients across to and cc the label is "first +2"; with none it is
            // empty.
            if (all.size > 1) "$first +${all.size - 1}" else first
        }

    /**
     * Writes the state by enum name, which fromJson reads back with valueOf. Renaming a MailState
     * constant therefore makes stored jobs load as DRAFT.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("state", state.name)
        .put("to", JSONArray(to.map { it.toJson() }))
        .put("cc", JSONArray(cc.map { it.toJson() }))
        .put("subject", subject)
        .put("body", body)
        .put("attachments", JSONArray(attachments.map { it.toJson() }))
        .put("created", created)
        .put("sent", sent)
        .put("attempt", attempt)
        .put("error", error)

    companion object {
        fun fromJson(o: JSONObject): MailJob {
            val atts = o.optJSONArray("attachments")
            // getString makes the id required: a stored job without an id throws JSONException
            // instead of loading.
            return MailJob(
                id = o.getString("id"),
                state = runCatching { MailState.valueOf(o.optString("state")) }.getOrDefault(MailState.DRAFT),
                to = MailAddress.list(o.optJSONArray("to")),
                cc = MailAddress.list(o.optJSONArray("cc")),
                subject = o.optString("subject"),
                body = o.optString("body"),
                attachments = if (atts == null) emptyList()
                else (0 until atts.length()).map { MailAttachment.fromJson(atts.getJSONObject(it)) },
                created = o.optLong("created"),
                sent = o.optLong("sent"),
                attempt = o.optInt("attempt"),
                error = o.optString("error"),
            )
        }
    }
}
