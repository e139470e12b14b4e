/*
 * AdListener whose only override is an empty onAdFailedToLoad; every other ad callback keeps
 * AdListener's default behaviour.
 */
package com.jalteria.bcalculator.ui.home

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class LoadCenterAdsListener : AdListener() {

    // Load failures are ignored
    override fun onAdFailedToLoad(p0: LoadAdError) {
    }
}
