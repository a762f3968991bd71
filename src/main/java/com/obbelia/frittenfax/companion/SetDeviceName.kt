/*
 * Stores the device name trimmed and cut to at most 40 characters.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDeviceName(name: String) {
    this[Companion.DEVICE_NAME] = name.trim().take(40)
}
