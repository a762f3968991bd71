package com.obbelia.frittenfax.billing

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

/** Käufe im Store: werbefrei und Pro, mit Preis und Kaufstand. */
interface Entitlements {
    /** Der Store bietet "werbefrei" an. */
    val available: Boolean
    /** Der Store bietet Pro an. */
    val proAvailable: Boolean
    val isAdFree: StateFlow<Boolean>
    /** Preis von "werbefrei"; null, solange unbekannt. */
    val price: StateFlow<String?>
    val proPrice: StateFlow<String?>
    val notice: StateFlow<PurchaseNotice>

    fun purchase(activity: Activity)
    fun purchasePro(activity: Activity)
    fun restore()
}
