package com.obbelia.frittenfax.mail

/** RecentAddresses.kt — die Liste zuletzt verwendeter Adressen für die
 *  Empfängerzeile. Reine Listenlogik, kein Android.
 *
 *  Geführt werden Adressen mit, wo bekannt, einem Namen. */
object RecentAddresses {

    /** Höchstzahl gemerkter Adressen. */
    const val MAX = 100

    /** fresh vor known, Dubletten nach Adresse (ohne Groß-/Kleinschreibung)
     *  gefaltet — das erste Auftreten gewinnt. Ein leerer Name in fresh
     *  wird aus known ergänzt. Höchstens [MAX] Einträge. */
    fun merge(fresh: List<MailAddress>, known: List<MailAddress>): List<MailAddress> {
        // Namen aus known nur zum Einsetzen unter leerem Namen — gefaltet
        // wird allein nach Adresse, nie nach Namen.
        val nameByAddress = known.associateBy({ it.address.lowercase() }) { it }
        // A blank-named fresh entry is replaced by the whole known entry, so the known spelling of
        // the address wins too. If known holds an address twice, its last entry supplies the name.
        val prepared = fresh.map { a ->
            if (a.name.isBlank()) nameByAddress[a.address.lowercase()] ?: a else a
        }
        val seen = mutableSetOf<String>()
        return (prepared + known)
            .filter { seen.add(it.address.lowercase()) }
            .take(MAX)
    }

    /** Vorschläge während des Tippens: bekannte Adressen, deren Adresse
     *  oder Name [query] als Teilstring enthält; Treffer, deren Adresse
     *  oder Name mit [query] beginnt, zuerst. [taken] ist die
     *  Abzugsmenge — Adressen, die schon im Eingabefeld stehen, werden
     *  nicht erneut vorgeschlagen. Höchstens [limit] Einträge. */
    fun suggest(
        query: String,
        known: List<MailAddress>,
        taken: Collection<String> = emptyList(),
        limit: Int = 4
    ): List<MailAddress> {
        val q = query.trim().lowercase()
        // A blank query gives no suggestions rather than all entries.
        if (q.isEmpty()) return emptyList()
        val takenSet = taken.map { it.lowercase() }.toSet()
        // sortedBy is stable, so within prefix matches and within other matches the order of known
        // is kept.
        return known
            .filter { a ->
                val addr = a.address.lowercase()
                // Matching is case-insensitive. Taken addresses are compared lowercased as well.
                addr !in takenSet && (addr.contains(q) || a.name.lowercase().contains(q))
            }
            .sortedBy { a ->
                if (a.address.lowercase().startsWith(q) || a.name.lowercase().startsWith(q)) 0 else 1
            }
            .take(limit)
    }

}
