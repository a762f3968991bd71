/*
 * Keeps sender profiles as a JSON array in a file in the app's files directory. list reads the
 * whole file, and save and delete write the whole list back. save first passes each profile
 * through clean, which runs the sender fields through the fax settings sanitizing, assigns an id
 * when none is set and trims the name. get and delete match profiles by id. clear removes the
 * file, after which list returns an empty list.
 */
package com.obbelia.frittenfax.data

import android.content.Context

import java.io.File
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Absenderprofile, als JSON-Liste in den App-Dateien gespeichert. Die
 * Reihenfolge der Einträge bleibt erhalten. */
object SenderProfiles {

    /** Höchstzahl gespeicherter Profile. */
    const val MAX = 20

    private fun file(context: Context): File = File(context.filesDir, "sender_profiles.json")

    fun list(context: Context): List<SenderProfile> {
        // A missing or unparsable file gives an empty list instead of an error.
        val array = runCatching { JSONArray(file(context).readText()) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                // Entries that are not objects or that have a blank id are dropped, so the next
                // write removes them from the file.
                val o = array.optJSONObject(i)?.takeIf { it.optString("id").isNotBlank() } ?: continue
                add(
                    SenderProfile(
                        o.optString("id"), o.optString("name"), o.optString("calling"),
                        o.optString("header"), o.optString("ident"), o.optString("cover"),
                    )
                )
            }
        }
    }

    fun get(context: Context, id: String): SenderProfile? =
        if (id.isBlank()) null else list(context).firstOrNull { it.id == id }

    private fun write(context: Context, items: List<SenderProfile>) {
        val array = JSONArray()
        for (p in items) {
            array.put(
                JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("calling", p.callingNumber)
                    .put("header", p.header)
                    .put("ident", p.ident)
                    .put("cover", p.coverProfile)
            )
        }
        // The whole file is replaced; an I/O failure is thrown to the caller.
        file(context).writeText(array.toString())
    }

    fun clean(p: SenderProfile): SenderProfile {
        // Die Absenderfelder laufen durch dieselbe Säuberung wie die Faxeinstellungen.
        val cfg = FaxSettingsData(p.ident, p.header, p.callingNumber).sanitized()
        // A blank id becomes the first 10 characters of a random UUID with its dashes removed; the
        // name is trimmed and cut to 40 characters.
        return p.copy(
            id = p.id.ifBlank { UUID.randomUUID().toString().replace("-", "").take(10) },
            name = p.name.trim().take(40),
            callingNumber = cfg.callingNumber,
            header = cfg.header,
            ident = cfg.identNumber,
        )
    }

    /** Hängt ein Profil an oder ersetzt das mit gleicher id an seinem Platz.
     * Liefert das gesäuberte Profil, null wenn die Liste voll ist. */
    fun save(context: Context, p: SenderProfile): SenderProfile? {
        val cleaned = clean(p)
        val current = list(context)
        val replaced = current.any { it.id == cleaned.id }
        // With 20 profiles stored, only new ids are refused; replacing an existing profile still
        // works.
        if (!replaced && current.size >= MAX) return null
        // A replaced profile keeps its position, and a new profile is added at the end.
        val next = if (replaced) current.map { if (it.id == cleaned.id) cleaned else it }
        else current + cleaned
        write(context, next)
        return cleaned
    }

    /**
     * An unknown id rewrites the file with the same entries.
     */
    fun delete(context: Context, id: String) =
        write(context, list(context).filter { it.id != id })

    /** Löscht alle Profile. */
    fun clear(context: Context) {
        file(context).delete()
    }
}

/** Setzt die drei Absenderfelder; ein leerer Wert behält den bisherigen. */
fun FaxSettingsData.withSender(ident: String, header: String, callingNumber: String) = copy(
    identNumber = if (ident.isBlank()) this.identNumber else ident,
    header = if (header.isBlank()) this.header else header,
    callingNumber = if (callingNumber.isBlank()) this.callingNumber else callingNumber,
)
