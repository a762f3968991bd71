// Stand-in for the Mobile Ads SDK's banner view (no registry serves that SDK to this build).
// It loads nothing from any network: it shows a plain placeholder banner and reports it loaded.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener = object : AdListener() {}
    private var size: AdSize? = null
    private var destroyed = false

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    /** Shows the placeholder and reports it loaded on the main thread. */
    fun loadAd(request: AdRequest) {
        if (destroyed) return
        removeAllViews()
        addView(
            TextView(context).apply {
                text = "Anzeige"
                gravity = Gravity.CENTER
                setTextColor(Color.DKGRAY)
                setBackgroundColor(Color.LTGRAY)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        Handler(Looper.getMainLooper()).post { if (!destroyed) adListener.onAdLoaded() }
    }

    fun resume() = Unit

    fun pause() = Unit

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
