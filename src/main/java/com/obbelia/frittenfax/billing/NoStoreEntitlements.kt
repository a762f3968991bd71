package com.obbelia.frittenfax.billing

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Ohne Store: nichts im Angebot, nichts gekauft; ein Kaufversuch bleibt unbezahlt. */
object NoStoreEntitlements : Entitlements {
    private val mutableNotice = MutableStateFlow(PurchaseNotice.NONE)

    override val available: Boolean = false
    override val proAvailable: Boolean = false
    override val isAdFree: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
    override val price: StateFlow<String?> = MutableStateFlow<String?>(null).asStateFlow()
    override val proPrice: StateFlow<String?> = MutableStateFlow<String?>(null).asStateFlow()
    override val notice: StateFlow<PurchaseNotice> = mutableNotice.asStateFlow()

    override fun purchase(activity: Activity) {
        mutableNotice.value = PurchaseNotice.FAILED
    }

    override fun purchasePro(activity: Activity) {
        mutableNotice.value = PurchaseNotice.FAILED
    }

    /** Es gibt keine Käufe wiederherzustellen. */
    override fun restore() = Unit
}
