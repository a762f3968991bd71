// Stand-in for the Mobile Ads SDK's load error: its error code.
package com.google.android.gms.ads

class LoadAdError(val code: Int)
