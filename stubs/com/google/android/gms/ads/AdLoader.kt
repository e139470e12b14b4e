// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// Loads one native ad per loadAd call. Unless a test let StandInAdNetwork serve one, the load fails
// with LoadAdError.noNetwork(). Either outcome is delivered later on the main looper, as a real
// SDK delivers its callbacks; isLoading is false by then.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(
    private val onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {
    @Volatile
    var isLoading: Boolean = false
        private set

    fun loadAd(adRequest: AdRequest) {
        isLoading = true
        val served = StandInAdNetwork.takeNativeAd() && onNativeAdLoaded != null
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            if (served) onNativeAdLoaded!!.onNativeAdLoaded(NativeAd())
            else adListener?.onAdFailedToLoad(LoadAdError.noNetwork())
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { onNativeAdLoaded = listener }

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        /**
         * Options are ignored here; the SDK applies them to the ads it loads.
         */
        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(onNativeAdLoaded, adListener)
    }
}
