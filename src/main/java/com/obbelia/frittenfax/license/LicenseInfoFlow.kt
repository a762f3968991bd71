package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow implementation that maps a [Preferences] upstream into a derived
 * [LicenseInfo] verdict via the [LicenseStore]'s [LicenseStore.evaluate].
 */
public class LicenseInfoFlow(
    private val upstream: Flow<Preferences>,
    private val store: LicenseStore,
) : Flow<LicenseInfo> {
    override suspend fun collect(collector: FlowCollector<LicenseInfo>) {
        // Each collect starts its own upstream collection with a fresh collector; nothing is
        // shared between collectors.
        upstream.collect(LicenseInfoCollector(collector, store))
    }
}
