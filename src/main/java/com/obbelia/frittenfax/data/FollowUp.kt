package com.obbelia.frittenfax.data

/** Wiedervorlage eines Faxes [name] zum Zeitpunkt [remindAt], mit Notiz und Titel. */
data class FollowUp(
    val name: String,
    val remindAt: Long,
    val note: String = "",
    val title: String = "",
)
