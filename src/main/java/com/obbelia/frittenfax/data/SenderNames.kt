package com.obbelia.frittenfax.data

import android.content.Context

import java.util.HashMap

/**
 * Baut die Zuordnung Rufnummer → Anzeigename aus den Adressbuch-Kontakten
 * (nur mit Kontaktrecht) und den gespeicherten Empfängern. Schlüssel sind die
 * Nummern, wie RecipientBook sie bildet. Einträge ohne Namen zählen nicht.
 */
object SenderNames {
    fun load(context: Context): Map<String, String> {
        val map = HashMap<String, String>()
        if (ContactsSource.hasPermission(context)) {
            for (c in ContactsSource.load(context)) {
                // Numbers that RecipientBook cannot turn into a key are skipped.
                val key = RecipientBook.keyOf(c.number) ?: continue
                // When several contacts share a number, the first one with a name keeps it.
                if (c.name.isNotBlank()) map.putIfAbsent(key, c.name)
            }
        }
        // Gespeicherte Empfänger überschreiben Kontaktnamen gleicher Nummer.
        for (c in RecipientStore(context).load().all()) {
            val key = RecipientBook.keyOf(c.number) ?: continue
            // Plain assignment, so a stored recipient's name replaces any contact name for the
            // same key.
            if (c.name.isNotBlank()) map[key] = c.name
        }
        return map
    }
}
