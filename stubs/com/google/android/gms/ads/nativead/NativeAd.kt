// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// A native ad has no content of its own: it exists only when a test lets StandInAdNetwork serve one.
package com.google.android.gms.ads.nativead

class NativeAd internal constructor() {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
