/*
 * Maps each Preferences snapshot to a CompanionPairing? through companion.pairingOf and forwards
 * it downstream, one emission per upstream value; PairingFlow builds a new one per collection.
 */
package com.obbelia.frittenfax.companion

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PairingCollector(
    private val downstream: FlowCollector<CompanionPairing?>,
    private val companion: Companion,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val pairing = companion.pairingOf(value)
        downstream.emit(pairing)
    }
}
