/*
 * Saves data through the store, then shows the saved text as message; if saving throws, message
 * stays unchanged.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.phone.PhoneSettings
import com.obbelia.frittenfax.phone.PhoneSettingsData

internal suspend fun savePhoneSettings(
    store: PhoneSettings,
    data: PhoneSettingsData,
    saved: String,
    message: MutableState<String?>,
) {
    store.save(data)
    message.value = saved
}
