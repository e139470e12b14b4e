// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// The stand-in's only switch. Off by default: every load fails as it would offline. Only a test's
// own call to serve() lets the next loads succeed; nothing else (no start, setting, property or
// file) turns serving on.
package com.google.android.gms.ads

object StandInAdNetwork {
    private var nativeAdsToServe = 0
    private var rewardedAdsToServe = 0
    private var rewardedWatchMillis = 0L

    /** How many AdLoader.loadAd calls were made since the last reset (served or not). */
    @JvmStatic
    var nativeLoadsRequested: Int = 0
        @Synchronized get
        private set

    /** How many RewardedAd.load calls were made since the last reset (served or not). */
    @JvmStatic
    var rewardedLoadsRequested: Int = 0
        @Synchronized get
        private set

    /**
     * Lets the next [nativeAds] AdLoader loads deliver a native ad and the next [rewardedAds]
     * RewardedAd loads deliver a rewarded ad, in addition to any still pending. A rewarded ad
     * served from here "is watched" for [watchMillis] ms when shown.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun serve(nativeAds: Int = 0, rewardedAds: Int = 0, watchMillis: Long = 0L) {
        require(nativeAds >= 0 && rewardedAds >= 0 && watchMillis >= 0) { "negative count or time" }
        nativeAdsToServe += nativeAds
        rewardedAdsToServe += rewardedAds
        rewardedWatchMillis = watchMillis
    }

    /** Back to the default: nothing is served, and the load counts start again at 0. */
    @JvmStatic
    @Synchronized
    fun reset() {
        nativeAdsToServe = 0
        rewardedAdsToServe = 0
        rewardedWatchMillis = 0L
        nativeLoadsRequested = 0
        rewardedLoadsRequested = 0
    }

    /** Counts a native load; true if it is to be served. */
    @Synchronized
    internal fun takeNativeAd(): Boolean {
        nativeLoadsRequested++
        if (nativeAdsToServe == 0) return false
        nativeAdsToServe--
        return true
    }

    /** Counts a rewarded load; the watch time of the ad to serve, or null if none is. */
    @Synchronized
    internal fun takeRewardedAd(): Long? {
        rewardedLoadsRequested++
        if (rewardedAdsToServe == 0) return null
        rewardedAdsToServe--
        return rewardedWatchMillis
    }
}
