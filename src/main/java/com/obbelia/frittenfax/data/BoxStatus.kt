package com.obbelia.frittenfax.data

/** Ergebnis der Erreichbarkeitsprüfung der Box; [BoxStatusStore] hält das letzte. */
sealed class BoxStatus {
    data object Unchecked : BoxStatus()

    data object Checking : BoxStatus()

    data class Connected(val checkedAt: Long) : BoxStatus()

    /** [reason] ist der anzeigbare Grund. */
    data class Unreachable(val reason: String, val checkedAt: Long) : BoxStatus()
}
