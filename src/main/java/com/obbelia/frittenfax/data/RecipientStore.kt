package com.obbelia.frittenfax.data

import android.content.Context
import com.obbelia.frittenfax.ui.toggleRecipientNumberFavorite
import com.obbelia.frittenfax.ui.toggleRecipientRowFavorite
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speichert das [RecipientBook] als JSON-Liste in den App-Dateien: Empfänger und
 * Löschmarken (Einträge mit `deleted`). Jede Änderung zählt [changes] hoch.
 */
class RecipientStore(context: Context) {

    private val file = File(context.applicationContext.filesDir, "recipients.json")

    fun load(): RecipientBook = synchronized(LOCK) { read() }

    /** Ändert das Buch unter Sperre und speichert es; liefert das gespeicherte Buch. */
    fun update(change: (RecipientBook) -> Unit): RecipientBook {
        val book = synchronized(LOCK) {
            read().also {
                change(it)
                write(it)
            }
        }
        _changes.update { it + 1 }
        return book
    }

    /** Schaltet den Favoriten eines Empfängers um. */
    fun toggleFavorite(recipient: Recipient) = toggleRecipientRowFavorite(this, recipient)

    /** Schaltet den Favoriten einer Nummer um (legt sie mit [name] an, wenn nötig). */
    fun toggleFavoriteNumber(number: String, name: String) = toggleRecipientNumberFavorite(this, number, name)

    fun clear() {
        synchronized(LOCK) { file.delete() }
        _changes.update { it + 1 }
    }

    private fun read(): RecipientBook {
        // A missing or malformed file gives an empty book.
        val array = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return RecipientBook()
        val recipients = mutableListOf<Recipient>()
        val deleted = LinkedHashMap<String, Long>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            if (o.has("deleted")) {
                deleted[o.optString("key")] = o.optLong("deleted")
            } else {
                recipients += Recipient(
                    number = o.optString("number"),
                    name = o.optString("name"),
                    favorite = o.optBoolean("favorite"),
                    lastUsed = o.optLong("lastUsed"),
                    updated = o.optLong("updated"),
                )
            }
        }
        return RecipientBook(recipients, deleted)
    }

    private fun write(book: RecipientBook) {
        val array = JSONArray()
        book.all().forEach { r ->
            array.put(
                JSONObject()
                    .put("number", r.number)
                    .put("name", r.name)
                    .put("favorite", r.favorite)
                    .put("lastUsed", r.lastUsed)
                    .put("updated", r.updated),
            )
        }
        book.deleted().forEach { (key, time) -> array.put(JSONObject().put("key", key).put("deleted", time)) }
        file.writeText(array.toString())
    }

    companion object {
        private val LOCK = Any()

        private val _changes = MutableStateFlow(0L)

        /** Wird bei jeder gespeicherten Änderung hochgezählt. */
        val changes: StateFlow<Long> = _changes
    }
}
