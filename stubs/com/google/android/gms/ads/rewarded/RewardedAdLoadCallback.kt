// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// Told by RewardedAd.load whether a rewarded ad was loaded.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

open class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
