/*
 * Stores the id bytes under DEVICE_ID as text from CompanionCrypto.b64u.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeDeviceId(prefs: MutablePreferences, id: ByteArray) {
    prefs[Companion.DEVICE_ID] = CompanionCrypto.b64u(id)
}
