/*
 * Holds the single pending request to show the edition sheet for a locked feature. show sets it,
 * dismiss clears it, and the sheet host observes request.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.license.Feature
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Anforderung des Ausgaben-Sheets ([EditionSheetHost]) für eine gesperrte Funktion. */
object EditionSheetRequests {
    /**
     * Null means no sheet; a new show replaces an unanswered request, and as a StateFlow, setting
     * the same feature again emits nothing.
     */
    private val mutable = MutableStateFlow<Feature?>(null)

    val request: StateFlow<Feature?> = mutable.asStateFlow()

    fun show(f: Feature) {
        mutable.value = f
    }

    fun dismiss() {
        mutable.value = null
    }
}
