package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Document scanner trigger. [start] sets an observable [choosing] flag for the UI.
 */
class DocumentScanner {
    private val choosingState: MutableState<Boolean> = mutableStateOf(false)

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
