/*
 * Keeps reusable fax documents as copies under a templates directory in app storage, with a JSON
 * array index listing them. list parses the index and drops malformed entries or ones whose file
 * no longer exists. save and delete both start from list, change files on disk, then rewrite the
 * whole index through write, so stale entries are pruned whenever either runs.
 */
package com.obbelia.frittenfax.data

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores reusable fax documents: a single JSON index plus one file per entry under
 * filesDir/templates.
 */
object FaxTemplates {

    private fun dir(context: Context): File = File(context.filesDir, "templates").apply { mkdirs() }
    private fun index(context: Context): File = File(dir(context), "index.json")

    fun list(context: Context): List<FaxTemplate> {
        // A missing or unparseable index gives an empty list instead of an error.
        val array = runCatching { JSONArray(index(context).readText()) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<FaxTemplate>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("id")
            val file = File(dir(context), obj.optString("file"))
            if (id.isBlank() || !file.exists()) continue
            out.add(
                FaxTemplate(
                    id = id,
                    name = obj.optString("name", file.name),
                    file = file,
                    isPdf = obj.optBoolean("pdf", true),
                    pages = obj.optInt("pages", 1)
                )
            )
        }
        return out
    }

    private fun write(context: Context, items: List<FaxTemplate>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .put("file", item.file.name)
                    .put("pdf", item.isPdf)
                    .put("pages", item.pages)
            )
        }
        index(context).writeText(array.toString())
    }

    /**
     * Stores [source] as a new template, replacing any existing entry with the same
     * name (compared case-insensitively). The new entry goes first in the index.
     */
    fun save(context: Context, source: File, name: String, isPdf: Boolean, pages: Int): FaxTemplate {
        // For example, a blank name with source "scan.png" becomes "scan". Longer names are cut to
        // 80 characters.
        val cleanName = name.trim().ifBlank { source.nameWithoutExtension }.take(80)
        val existing = list(context)
        existing.filter { it.name.equals(cleanName, ignoreCase = true) }
            .forEach { it.file.delete() }

        // The id is the UUID with dashes removed, cut to 12 hex characters.
        val id = UUID.randomUUID().toString().replace("-", "").take(12)
        val extension = when {
            isPdf -> "pdf"
            else -> source.extension.ifBlank { "jpg" }
        }
        val target = File(dir(context), "$id.$extension")
        source.copyTo(target, overwrite = true)

        val entry = FaxTemplate(id, cleanName, target, isPdf, pages)
        write(context, listOf(entry) + existing.filterNot { it.name.equals(cleanName, ignoreCase = true) })
        return entry
    }

    fun delete(context: Context, id: String) {
        val remaining = list(context)
        remaining.filter { it.id == id }.forEach { it.file.delete() }
        // An unknown id changes nothing except pruning stale entries.
        write(context, remaining.filterNot { it.id == id })
    }
}
