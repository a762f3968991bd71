package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.companion.Companion

/**
 * Stores the entered name and reloads the stored device name, so the shown
 * value is what the companion actually kept.
 */
internal suspend fun saveDeviceName(
    app: Context,
    name: MutableState<String>,
    deviceName: MutableState<String>,
) {
    Companion.setDeviceName(app, name.value)
    // Read back after the write finishes, so deviceName shows what was stored, not what was typed.
    deviceName.value = Companion.deviceName(app)
}
