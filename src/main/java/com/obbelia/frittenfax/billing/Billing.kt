package com.obbelia.frittenfax.billing

import android.content.Context

/** Der eine Store-Zugang der App. */
object Billing {
    @Volatile private var instance: Entitlements? = null

    fun get(context: Context): Entitlements =
        instance ?: synchronized(this) {
            instance ?: StoreBilling.create(context.applicationContext, AdFreePrefs()).also { instance = it }
        }
}
