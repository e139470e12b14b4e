// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// Told when a full-screen (rewarded) ad is shown, fails to show, or is dismissed.
package com.google.android.gms.ads

/**
 * The SDK's class also has onAdImpression and onAdClicked; this stub has neither.
 */
open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdDismissedFullScreenContent() {}
}
