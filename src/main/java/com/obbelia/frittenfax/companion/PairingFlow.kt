/*
 * Each collect call collects upstream anew through a fresh PairingCollector, so every subscriber
 * gets its own mapped stream; null pairings are passed on and repeats are not filtered.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PairingFlow(
    private val upstream: Flow<Preferences>,
    private val companion: Companion,
) : Flow<CompanionPairing?> {
    override suspend fun collect(collector: FlowCollector<CompanionPairing?>) {
        upstream.collect(PairingCollector(collector, companion))
    }
}
