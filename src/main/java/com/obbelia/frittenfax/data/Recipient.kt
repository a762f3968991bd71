package com.obbelia.frittenfax.data

/** Ein Empfänger im Adressbuch der App; [updated] stempelt die letzte Änderung von Name oder Favorit. */
data class Recipient(
    val number: String,
    val name: String = "",
    val favorite: Boolean = false,
    val lastUsed: Long = 0,
    val updated: Long = 0,
) {
    /** Anzeigename: der Name, sonst die Nummer. */
    val title: String get() = name.ifBlank { number }
}
