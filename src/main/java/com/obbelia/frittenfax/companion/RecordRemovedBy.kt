package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

/** Records the name of the PC that removed this pairing. */
internal suspend fun MutablePreferences.recordRemovedBy(pairing: CompanionPairing) {
    // Overwrites any earlier value, so only the latest remover is kept.
    this[Companion.REMOVED_BY_PC] = pairing.pcName
}
