// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// A request carries nothing: there is no targeting to send anywhere.
package com.google.android.gms.ads

class AdRequest private constructor() {
    /**
     * This builder has no setters, unlike the SDK's, which takes keywords and extras.
     */
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
