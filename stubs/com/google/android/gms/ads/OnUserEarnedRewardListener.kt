// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// Told by RewardedAd.show when the user has earned the reward.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
