package com.obbelia.frittenfax.data

/** Eine Rufnummer aus dem Telefonbuch mit der Typ-Bezeichnung des Systems. */
data class ContactNumber(
    val name: String,
    val number: String,
    val isFax: Boolean,
    val typeLabel: String,
)
