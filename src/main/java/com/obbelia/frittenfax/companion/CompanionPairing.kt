package com.obbelia.frittenfax.companion

/** Die gespeicherte Kopplung mit dem zuletzt gemeldeten Stand des PCs. */
data class CompanionPairing(
    val pcId: String,
    val pcName: String,
    val host: String,
    val lastSeen: Long,
    val status: CompanionStatus?,
)
