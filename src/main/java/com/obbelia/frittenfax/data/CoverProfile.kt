package com.obbelia.frittenfax.data

/** Eine Deckblatt-Vorlage: Absenderblock und Fußzeile. */
data class CoverProfile(
    val id: String,
    val name: String,
    val company: String,
    val footer: String,
)
