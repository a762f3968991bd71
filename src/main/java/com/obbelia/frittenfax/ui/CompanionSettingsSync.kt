/*
 * Applies the chosen PC settings from shared Compose state. It fetches fresh settings when
 * credentials are chosen, otherwise it uses the loaded ones. It then shows a toast and closes. Any
 * exception lands in error, and busy is always cleared.
 */
@file:JvmName("CompanionSettingsSync")

package com.obbelia.frittenfax.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.companion.CompanionSync

private suspend fun pcSettingsSync(
    app: Context?,
    doneText: String,
    onClose: () -> Unit,
    chosen: MutableState<Set<CompanionSync.Item>>,
    pc: MutableState<CompanionSync.PcSettings?>,
    error: MutableState<Throwable?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Credentials are only included in freshly fetched settings, not in the cached ones
        val settings = if (CompanionSync.Item.CREDENTIALS in chosen.value)
            // A null app or pc throws here, and that is caught like any other failure.
            CompanionSync.fetchSettings(app!!, true) else pc.value!!
        CompanionSync.apply(app!!, settings, chosen.value)
        Toast.makeText(app, doneText, Toast.LENGTH_LONG).show()
        onClose()
    } catch (e: Exception) {
        error.value = e
    } finally { busy.value = false }
}
