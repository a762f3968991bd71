package com.obbelia.frittenfax.companion

/** Antwort des PCs auf die Kopplung: seine Id, sein Name und die Adresse, unter der er sich meldet. */
data class PairResult(val pcId: String, val name: String, val address: String, val port: Int)
