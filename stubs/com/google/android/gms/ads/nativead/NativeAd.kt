// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// A native ad has no content of its own: it exists only when a test lets StandInAdNetwork serve one.
package com.google.android.gms.ads.nativead

class NativeAd internal constructor() {
    /** True once destroy() was called (a TemplateView calls it when it drops the ad). */
    var isDestroyed: Boolean = false
        private set

    fun destroy() {
        isDestroyed = true
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
