// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// An error reported by an ad load or an ad show.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String) {
    companion object {
        const val DOMAIN: String = "com.google.android.gms.ads"
    }
}
