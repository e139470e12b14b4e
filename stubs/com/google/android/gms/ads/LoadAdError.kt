// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// The error a failed load reports to onAdFailedToLoad.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    companion object {
        const val ERROR_CODE_NETWORK_ERROR: Int = 2

        /** What every load gets while the stand-in network is not serving. */
        internal fun noNetwork(): LoadAdError =
            LoadAdError(ERROR_CODE_NETWORK_ERROR, "No ad network is reachable (stand-in SDK): no fill.", DOMAIN)
    }
}
