package com.obbelia.frittenfax.ui

/** Eine Zeile der Kontaktlisten (Box-Telefonbuch, Telefonkontakte); [type] ist die Art als Text. */
data class ContactRow(
    val name: String,
    val number: String,
    val type: String,
    val isFax: Boolean,
)
