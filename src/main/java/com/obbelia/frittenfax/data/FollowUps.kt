package com.obbelia.frittenfax.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Die Wiedervorlagen je Fax-Name, als JSON-Liste in den App-Dateien. */
object FollowUps {

    private val LOCK = Any()

    private fun file(context: Context) = File(context.filesDir, "followups.json")

    fun load(context: Context): Map<String, FollowUp> = synchronized(LOCK) {
        // A missing or malformed file counts as no follow-ups.
        val array = runCatching { JSONArray(file(context).readText()) }.getOrNull() ?: return emptyMap()
        val out = LinkedHashMap<String, FollowUp>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val name = o.optString("name").ifBlank { continue }
            out[name] = FollowUp(name, o.optLong("remindAt"), o.optString("note"), o.optString("title"))
        }
        out
    }

    /** Legt die Wiedervorlage an oder ersetzt die für dasselbe Fax. */
    fun set(context: Context, followUp: FollowUp) = change(context) { it[followUp.name] = followUp }

    /** Erledigt: die Wiedervorlage des Faxes [name] entfällt. */
    fun done(context: Context, name: String) = change(context) { it.remove(name) }

    fun clear(context: Context) {
        synchronized(LOCK) { file(context).delete() }
    }

    private fun change(context: Context, edit: (MutableMap<String, FollowUp>) -> Unit) {
        synchronized(LOCK) {
            val map = load(context).toMutableMap()
            edit(map)
            val array = JSONArray()
            map.values.forEach {
                array.put(
                    JSONObject().put("name", it.name).put("remindAt", it.remindAt)
                        .put("note", it.note).put("title", it.title),
                )
            }
            file(context).writeText(array.toString())
        }
    }
}
