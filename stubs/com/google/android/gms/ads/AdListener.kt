// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// Told by an AdLoader when its load fails.
package com.google.android.gms.ads

/**
 * Only the failure callback here; the SDK's AdListener also has onAdLoaded, onAdClicked and
 * others.
 */
abstract class AdListener {
    open fun onAdFailedToLoad(p0: LoadAdError) {}
}
