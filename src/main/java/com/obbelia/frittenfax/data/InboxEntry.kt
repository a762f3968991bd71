package com.obbelia.frittenfax.data

import com.obbelia.frittenfax.fritzbox.FaxFile

/**
 * Ein Fax der Inbox: [number] aus dem Dateinamen, [name] aus Kontakten oder Empfängern,
 * [text] der erkannte Text, [ident] die Kennung der Gegenstelle, [followUp] der Zeitpunkt
 * einer Wiedervorlage (0 = keine), [fromPc] vom PC-Begleiter.
 */
data class InboxEntry(
    val fax: FaxFile,
    val isNew: Boolean,
    val number: String?,
    val name: String,
    val text: String,
    val ident: String,
    val followUp: Long = 0,
    val fromPc: Boolean = false,
) {
    /** Anzeigename: Name, sonst Kennung, sonst Nummer, sonst der Dateiname. */
    fun title(): String = name.ifBlank { ident }.ifBlank { number.orEmpty() }.ifBlank { fax.name }
}

/** Filter der Inbox. */
enum class InboxFilter { ALL, NEW, WEEK, FOLLOWUP, PC }
