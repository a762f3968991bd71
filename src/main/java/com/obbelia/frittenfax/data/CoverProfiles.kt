/*
 * Keeps cover sheet templates as one JSON array in cover_profiles.json under the app's files
 * directory. Reads parse the whole file into CoverProfile objects. Every save or delete first
 * loads the full list through list, changes it in memory, and then rewrites the entire file
 * through write. The file is the only shared state, and nothing is cached between calls.
 */
package com.obbelia.frittenfax.data

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Die gespeicherten Deckblatt-Vorlagen als JSON-Datei im App-Verzeichnis.
 */
object CoverProfiles {
    private fun file(context: Context) = File(context.filesDir, "cover_profiles.json")

    fun list(context: Context): List<CoverProfile> {
        // A missing file or text that is not a JSON array gives an empty list, so the first save
        // starts from nothing.
        val array = runCatching { JSONArray(file(context).readText()) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<CoverProfile>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val id = o.optString("id")
            // Entries without an id are dropped, because save and delete match profiles only by
            // id.
            if (id.isBlank()) continue
            out +=
                CoverProfile(
                    id = id,
                    name = o.optString("name"),
                    company = o.optString("company"),
                    footer = o.optString("footer"),
                )
        }
        return out
    }

    private fun write(
        context: Context,
        list: List<CoverProfile>,
    ) {
        val array = JSONArray()
        for (profile in list) {
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("company", profile.company)
                    .put("footer", profile.footer),
            )
        }
        file(context).writeText(array.toString())
    }

    /** Legt an oder überschreibt. Firma und Fuß bereinigt wie in den Einstellungen. */
    fun save(
        context: Context,
        profile: CoverProfile,
    ): CoverProfile {
        // A blank id gets a fresh one made from the first 10 hex characters of a random UUID with
        // its dashes removed.
        val id = profile.id.ifBlank { UUID.randomUUID().toString().replace("-", "").take(ID_LENGTH) }
        // The company and footer text pass through FaxSettingsData.sanitized, so they get the same
        // cleanBlock treatment as the settings: unified line breaks, trimmed whitespace and at
        // most 300 characters.
        val cleaned =
            profile.copy(
                id = id,
                name = profile.name.trim().take(NAME_MAX),
                company = FaxSettingsData(coverCompany = profile.company).sanitized().coverCompany,
                footer = FaxSettingsData(coverFooter = profile.footer).sanitized().coverFooter,
            )
        val list = list(context)
        // A known id is replaced in its existing position. Otherwise the profile is appended at
        // the end.
        val updated =
            if (list.any { it.id == cleaned.id }) {
                list.map { if (it.id == cleaned.id) cleaned else it }
            } else {
                list + cleaned
            }
        write(context, updated)
        return cleaned
    }

    fun delete(
        context: Context,
        id: String,
    ) {
        // If the id is unknown, the file is rewritten with the same content.
        write(context, list(context).filterNot { it.id == id })
    }

    /** Maximale Länge der Bezeichnung. */
    private const val NAME_MAX = 40

    private const val ID_LENGTH = 10
}
