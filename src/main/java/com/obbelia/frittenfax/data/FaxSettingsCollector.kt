package com.obbelia.frittenfax.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Decodes each upstream Preferences snapshot into a FaxSettingsData for the collector.
internal class FaxSettingsCollector(
    private val collector: FlowCollector<FaxSettingsData>,
    private val settings: FaxSettings,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each snapshot yields exactly one emission, and upstream waits until the downstream
        // collector has handled it.
        collector.emit(settings.toSettings(value))
    }
}
