package com.obbelia.frittenfax.data

/** Ein Absenderprofil: Kennung, Kopfzeile und Absendernummer, dazu das Deckblatt-Profil. */
data class SenderProfile(
    val id: String,
    val name: String,
    val callingNumber: String,
    val header: String,
    val ident: String,
    /** Id des [CoverProfile]s, leer für das Standard-Deckblatt. */
    val coverProfile: String = "",
)
