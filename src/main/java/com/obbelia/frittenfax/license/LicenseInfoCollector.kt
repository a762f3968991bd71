package com.obbelia.frittenfax.license

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector implementation for [LicenseInfoFlow]. Maps each emitted
 * [Preferences] to the [LicenseInfo] verdict and forwards it to the
 * downstream collector.
 */
public class LicenseInfoCollector(
    private val downstream: FlowCollector<LicenseInfo>,
    private val store: LicenseStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Every upstream emission yields one verdict, even when unrelated keys changed, so values
        // downstream may repeat.
        downstream.emit(store.evaluate(value))
    }
}
