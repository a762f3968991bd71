package com.obbelia.frittenfax.companion

/** Wohin eine Anfrage geht: der gekoppelte PC unter seinen bekannten Adressen, mit dem Geräteschlüssel. */
class CompanionTarget(
    val pcId: String,
    /** Öffentliche Geräte-Id (b64u). */
    val deviceId: String,
    val deviceKey: ByteArray,
    val hosts: List<String>,
    val port: Int,
)
