package com.obbelia.frittenfax.data

import com.obbelia.frittenfax.fax.FaxNumbers

/**
 * The recipient book: a number → contact map, where each contact may be flagged as a favorite.
 *
 * Favorites are toggled explicitly and exported/imported as CSV.  Keyed by the canonical fax
 * number.
 *
 * All lookups accept numbers in any writing and normalize first, so different writings of the
 * same number address the same entry.
 */
class RecipientBook(
    initial: List<Recipient> = emptyList(),
    deleted: Map<String, Long> = emptyMap(),
    /** Clock used to stamp changed entries and tombstones. */
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val entries = LinkedHashMap<String, Recipient>()
    /** canonical number → deletion time. */
    private val tombstones = LinkedHashMap<String, Long>(deleted)

    init {
        // Entries whose number does not normalize are dropped; when two share a key, the later one
        // wins.
        initial.forEach { r -> keyOf(r.number)?.let { entries[it] = r } }
    }

    /** A snapshot of the tombstones. */
    fun deleted(): Map<String, Long> = tombstones.toMap()

    /** A single contact by its canonical key. */
    fun byKey(key: String): Recipient? = entries[key]

    /** Every contact. */
    fun all(): List<Recipient> = entries.values.toList()

    /** Favorites only, alphabetically for the phonebook view. */
    fun favorites(): List<Recipient> = entries.values
        .filter { it.favorite }
        .sortedWith(compareBy({ it.title.lowercase() }, { it.number }))

    /** The most recently used contacts. */
    fun recent(limit: Int = 30): List<Recipient> = entries.values
        .filter { it.lastUsed > 0 }
        .sortedByDescending { it.lastUsed }
        .take(limit)

    /** The contact for a number (any writing), or null. */
    fun find(number: String): Recipient? = keyOf(number)?.let { entries[it] }

    /** The stored name for a number, or blank if unknown. */
    fun nameFor(number: String): String = find(number)?.name.orEmpty()

    fun isFavorite(number: String): Boolean = find(number)?.favorite == true

    /**
     * Records a number (or saves a contact): updates its name if a new one was supplied
     * (a blank name never erases a stored one), its last-used time if given, and
     * (re-)creates it if it was deleted.  An explicit [favorite] flag overwrites whatever the
     * book had (null leaves the stored flag alone).
     */
    fun upsert(
        number: String, name: String = "",
        favorite: Boolean? = null, lastUsed: Long? = null,
    ): Recipient? {
        val key = keyOf(number) ?: return null
        val existing = entries[key]
        // A new contact stores the trimmed number as the caller wrote it, while the map key is the
        // canonical form, so `number` and key can differ.
        val base = existing ?: Recipient(number = number.trim())
        val merged = base.copy(
            name = name.trim().ifEmpty { existing?.name.orEmpty() },
            favorite = favorite ?: existing?.favorite ?: false,
            lastUsed = lastUsed ?: existing?.lastUsed ?: 0L,
        )
        // Only stamp entries that actually changed; a no-op must not create sync noise.
        val changed = existing == null || merged.name != existing.name || merged.favorite != existing.favorite
        // Only a name or favorite change stamps `updated`. A last-used-only change (every markUsed
        // on a known contact) keeps the old stamp, so usage never counts as an edit.
        entries[key] = if (changed) merged.copy(updated = now()) else merged
        tombstones.remove(key) // (re-)creating an entry clears any earlier deletion
        return entries[key]
    }

    /** Flips a number's favorite flag (creating the contact if needed); returns the new state. */
    fun toggleFavorite(number: String, name: String = ""): Boolean {
        // This local shadows the clock property. The new state is computed before upsert, so the
        // return value does not depend on whether upsert succeeded.
        val now = !isFavorite(number)
        upsert(number, name, favorite = now)
        return now
    }

    /** Stamps a number as used at [lastUsed] (creating the contact — with [name] — if it was unknown). */
    fun markUsed(number: String, name: String, lastUsed: Long) {
        upsert(number, name, lastUsed = lastUsed)
    }

    /** Deletes a number from the book, recording a tombstone so the deletion survives sync. */
    fun remove(number: String) {
        val key = keyOf(number) ?: return
        // Removing an unknown number records no tombstone.
        if (entries.remove(key) != null) tombstones[key] = now()
    }

    /**
     * Applies a remote entry for [key], keeping the local last-used time (and the local number
     * if the remote one is blank).
     */
    fun applyRemote(key: String, r: Recipient) {
        val local = entries[key]
        val number = r.number.ifBlank { local?.number.orEmpty() }
        // The remote last-used time is always discarded: the local one is kept, or 0 when the key
        // was unknown here.
        entries[key] = r.copy(number = number, lastUsed = local?.lastUsed ?: 0L)
        tombstones.remove(key)
    }

    /** Applies a remote delete: drops the entry and records its tombstone. */
    fun removeRemote(key: String, changed: Long) {
        entries.remove(key)
        // The tombstone takes the remote change time, not the local clock, so both sides agree on
        // when the deletion happened.
        tombstones[key] = changed
    }

    /** Drops tombstones older than [days] (default 90 days). */
    fun pruneTombstones(days: Int = 90) {
        // 24L makes the product a Long, so large day counts cannot overflow Int; 90 days gives
        // 7,776,000,000 ms.
        val cutoff = now() - days * 24L * 60 * 60 * 1000
        tombstones.entries.removeIf { it.value < cutoff }
    }

    /** Serializes the favorites as CSV ("Name;Faxnummer"). */
    fun favoritesToCsv(header: String = "Name;Faxnummer"): String = buildString {
        append(header)
        // Rows end in CRLF.
        append("\r\n")
        favorites().forEach { r ->
            append(quote(r.name))
            append(';')
            append(quote(r.number))
            append("\r\n")
        }
    }

    /**
     * Imports favorites from CSV text: replaces nothing, unions the given numbers into the
     * book as (or updating to) favorites, with their names when present.  Rows without a
     * valid number are skipped; returns the number of favorites imported.
     */
    fun importFavoritesFromCsv(text: String): Int {
        // Blank lines are dropped before indexing, so the header test applies to the first
        // non-blank line.
        val lines = text.replace("\uFEFF", "").lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return 0
        // Semicolon preferred (our export, German Excel); fall back to comma.
        val delimiter = if (lines.first().contains(';')) ';' else ','
        var imported = 0
        lines.forEachIndexed { index, line ->
            val parts = parseLine(line, delimiter).map { it.trim() }
            // Skip a header row ("Name;Faxnummer" / "Name;Nummer" / "fax number" / …).
            if (index == 0 && parts.firstOrNull()?.lowercase() in HEADERS) return@forEachIndexed
            val (name, number) = when {
                // Columns after the second are ignored.
                parts.size >= 2 -> parts[0] to parts[1]   // Name ; Number
                parts.size == 1 -> "" to parts[0]
                else -> return@forEachIndexed
            }
            if (FaxNumbers.normalize(number) == null) return@forEachIndexed
            if (upsert(number, name, favorite = true) != null) imported++
        }
        return imported
    }

    /** Quotes a CSV field if it contains the delimiter, a quote or a line break. */
    private fun quote(s: String): String =
        if (s.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else s

    /** Splits one CSV line on [delimiter], respecting double-quoted fields. */
    private fun parseLine(line: String, delimiter: Char): List<String> {
        val fields = mutableListOf<String>()
        val sb = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote yields one literal quote; the extra i++ skips its
                // second half.
                quoted && c == '"' && i + 1 < line.length && line[i + 1] == '"' -> { sb.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == delimiter && !quoted -> { fields.add(sb.toString()); sb.clear() }
                else -> sb.append(c)
            }
            i++
        }
        // The last field is always added, so an empty line gives [""] and a trailing delimiter
        // gives a trailing empty field.
        fields.add(sb.toString())
        return fields
    }

    companion object {
        private val HEADERS = setOf("name", "faxnummer", "nummer", "fax", "number", "fax number")

        /** The key a recipient is stored under — the canonical fax number. */
        fun keyOf(number: String): String? = FaxNumbers.normalize(number)
    }
}
