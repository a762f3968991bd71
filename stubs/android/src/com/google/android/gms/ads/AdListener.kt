// Stand-in for the Mobile Ads SDK's banner callbacks.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() = Unit

    open fun onAdFailedToLoad(error: LoadAdError) = Unit
}
