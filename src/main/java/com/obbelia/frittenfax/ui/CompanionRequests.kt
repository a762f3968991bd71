package com.obbelia.frittenfax.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds pending QR text offered by companion requests until it is cleared.
 */
object CompanionRequests {
    private val mutable = MutableStateFlow<String?>(null)
    val pendingQr: StateFlow<String?> get() = mutable.asStateFlow()
    /**
     * Replaces any unread text; an equal string emits nothing, since StateFlow skips equal values.
     */
    fun offer(text: String) { mutable.value = text }
    fun clear() { mutable.value = null }
}
