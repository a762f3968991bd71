/*
 * Turns a Preferences flow into a FaxSettingsData flow by wrapping each downstream collector in
 * FaxSettingsCollector, which decodes every snapshot.
 */
package com.obbelia.frittenfax.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Decodes raw preferences into a FaxSettingsData flow.
internal class FaxSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val settings: FaxSettings,
) : Flow<FaxSettingsData> {
    override suspend fun collect(collector: FlowCollector<FaxSettingsData>) {
        // Each collect call starts its own upstream collection, so nothing is read before
        // collection begins.
        upstream.collect(FaxSettingsCollector(collector, settings))
    }
}
