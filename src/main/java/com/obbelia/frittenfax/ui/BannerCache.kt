package com.obbelia.frittenfax.ui

import android.content.Context
import com.google.android.gms.ads.AdView

/**
 * Das zuletzt gezeigte Banner, damit Neuaufbauten derselben Activity bei gleicher Breite es
 * wiederverwenden, statt neu zu laden.
 */
object BannerCache {
    var view: AdView? = null
    var owner: Context? = null
    var widthDp: Int = 0
    var loaded: Boolean = false
    var failed: Boolean = false

    fun clear() {
        view?.destroy()
        view = null
        owner = null
        widthDp = 0
        loaded = false
        failed = false
    }
}
