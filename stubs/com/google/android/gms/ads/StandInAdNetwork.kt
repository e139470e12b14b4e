// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// The stand-in's only switch. Off by default: every load fails as it would offline. Only a test's
// own call to serve() lets the next loads succeed; nothing else (no start, setting, property or
// file) turns serving on.
package com.google.android.gms.ads

object StandInAdNetwork {
    private var nativeAdsToServe = 0
    private var rewardedAdsToServe = 0
    private var rewardedWatchMillis = 0L

    /**
     * Lets the next [nativeAds] AdLoader loads deliver a native ad and the next [rewardedAds]
     * RewardedAd loads deliver a rewarded ad, in addition to any still pending. A rewarded ad
     * served from here "is watched" for [watchMillis] ms when shown.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun serve(nativeAds: Int = 0, rewardedAds: Int = 0, watchMillis: Long = 0L) {
        nativeAdsToServe += nativeAds
        rewardedAdsToServe += rewardedAds
        rewardedWatchMillis = watchMillis
    }

    /** Back to the default: nothing is served. */
    @JvmStatic
    @Synchronized
    fun reset() {
        nativeAdsToServe = 0
        rewardedAdsToServe = 0
        rewardedWatchMillis = 0L
    }

    /** True if this native load is to be served. */
    @Synchronized
    internal fun takeNativeAd(): Boolean {
        if (nativeAdsToServe == 0) return false
        nativeAdsToServe--
        return true
    }

    /** The watch time of the rewarded ad to serve, or null if none is. */
    @Synchronized
    internal fun takeRewardedAd(): Long? {
        if (rewardedAdsToServe == 0) return null
        rewardedAdsToServe--
        return rewardedWatchMillis
    }
}
