/*
 * Saves a PC status and its timestamp into preferences, and records any given address among the
 * known addresses.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveStatus(status: CompanionStatus, address: String?) {
    this[Companion.STATUS] = status.toJson()
    this[Companion.LAST_SEEN] = System.currentTimeMillis()
    if (status.name.isNotBlank()) this[Companion.PC_NAME] = status.name
    address ?: return
    // Most-recent-first, deduped, capped at four entries.
    val known = (this[Companion.IPS] ?: "").split(',').filter { it.isNotBlank() }
    // Example: address b with stored "a,b" gives "b,a"; a fifth distinct address drops the oldest
    // one.
    this[Companion.IPS] = (listOf(address) + known).distinct().take(4).joinToString(",")
}
