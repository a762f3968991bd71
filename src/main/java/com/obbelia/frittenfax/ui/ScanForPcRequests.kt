package com.obbelia.frittenfax.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Offener Scan-Auftrag des gekoppelten PCs (aus seinem QR-Code), bis [ScanForPcHost] ihn
 * abgearbeitet hat.
 */
object ScanForPcRequests {
    private val mutable = MutableStateFlow<String?>(null)
    val job: StateFlow<String?> = mutable.asStateFlow()
    fun start(job: String) { mutable.value = job }
    fun clear() { mutable.value = null }
}
