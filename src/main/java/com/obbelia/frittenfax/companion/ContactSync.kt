package com.obbelia.frittenfax.companion

import com.obbelia.frittenfax.data.Recipient
import com.obbelia.frittenfax.data.RecipientBook
import org.json.JSONArray
import org.json.JSONObject

/**
 * Regeln des Kontakt-Abgleichs. Ein Eintrag je kanonischer Nummer (key) mit Name, Favorit,
 * Änderungszeit (updated) und, für Löschungen, deleted. Die neuere Änderung gewinnt;
 * bei gleicher Zeit bleibt der Eintrag des Handys.
 */
object ContactSync {
    /** Vorschau des ersten Abgleichs: Kontakte auf dem PC, auf dem Handy, und wie viele davon verschieden sind. */
    data class Preview(val fromPc: Int, val fromPhone: Int, val different: Int)

    fun preview(book: RecipientBook, remote: JSONArray): Preview {
        val pc = entries(remote).filter { !it.optBoolean("deleted") }
        val different = pc.count { o ->
            val local = book.byKey(o.optString("key")) ?: return@count false
            local.name != o.optString("name") || local.favorite != o.optBoolean("favorite")
        }
        return Preview(pc.size, book.all().size, different)
    }

    /** Lokale Änderungen nach [since]: geänderte Einträge und Löschungen. */
    fun changes(book: RecipientBook, since: Long): JSONArray {
        val out = JSONArray()
        book.all().filter { it.updated > since }.forEach { r ->
            val key = RecipientBook.keyOf(r.number) ?: return@forEach
            out.put(
                JSONObject().put("key", key).put("number", r.number).put("name", r.name)
                    .put("favorite", r.favorite).put("updated", r.updated),
            )
        }
        book.deleted().filter { it.value > since }.forEach { (key, at) ->
            out.put(JSONObject().put("key", key).put("deleted", true).put("updated", at))
        }
        return out
    }

    /** Übernimmt die Einträge des PCs, die neuer sind als die eigenen; gibt ihre Zahl zurück. */
    fun merge(book: RecipientBook, remote: JSONArray): Int {
        var taken = 0
        entries(remote).forEach { o ->
            val key = o.optString("key").ifBlank { return@forEach }
            val updated = o.optLong("updated")
            val localTime = book.byKey(key)?.updated ?: book.deleted()[key]
            if (localTime != null && localTime >= updated) return@forEach
            if (o.optBoolean("deleted")) {
                if (book.byKey(key) == null && localTime == null) return@forEach
                book.removeRemote(key, updated)
            } else {
                book.applyRemote(
                    key,
                    Recipient(o.optString("number"), o.optString("name"), o.optBoolean("favorite"), updated = updated),
                )
            }
            taken++
        }
        return taken
    }

    private fun entries(a: JSONArray): List<JSONObject> = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}
