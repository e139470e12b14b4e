// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// The reward a watched rewarded ad grants.
package com.google.android.gms.ads.rewarded

/**
 * A concrete class here, unlike the SDK's RewardItem interface.
 */
class RewardItem(val amount: Int, val type: String)
