package com.obbelia.frittenfax.ui

import androidx.compose.runtime.m0
import androidx.compose.runtime.y

/**
 * Document scanner trigger. [start] sets an observable [choosing] flag for the UI.
 */
class DocumentScanner {
    private val choosingState: y<Boolean> = m0.e(false, null, 2, null)

    internal var choosing: Boolean
        get() = choosingState.value
        set(value) {
            choosingState.value = value
        }

    /**
     * Repeated calls keep it true. Nothing in this class sets it back to false.
     */
    fun start() {
        choosing = true
    }
}
