package com.obbelia.frittenfax.billing

import android.content.Context

/**
 * Build without store billing: always yields [NoStoreEntitlements].
 */
object StoreBilling {
    /**
     * Both arguments are ignored, and every call returns the same object.
     */
    fun create(context: Context, prefs: AdFreePrefs): Entitlements = NoStoreEntitlements
}
