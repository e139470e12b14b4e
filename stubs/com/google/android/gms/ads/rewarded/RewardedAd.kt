// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// load() fails with LoadAdError.noNetwork() unless a test let StandInAdNetwork serve a rewarded ad.
// A served ad's show() plays nothing: on the main looper it reports "shown", waits the watch time
// the test asked for and grants the reward; "dismissed" follows a second later, when a user would
// close the ad. An ad shows once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StandInAdNetwork

class RewardedAd private constructor(private val watchMillis: Long) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    private var shown = false

    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) {
        val main = Handler(Looper.getMainLooper())
        if (shown) {
            main.post {
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                    AdError(ERROR_CODE_ALREADY_SHOWN, "The ad has already been shown.", AdError.DOMAIN)
                )
            }
            return
        }
        shown = true
        main.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            watch(watchMillis)
            // Fixed reward here, while the SDK passes the ad unit's configured amount and type.
            onUserEarnedRewardListener.onUserEarnedReward(RewardItem(1, "reward"))
            main.postDelayed({ fullScreenContentCallback?.onAdDismissedFullScreenContent() }, CLOSE_MILLIS)
        }
    }

    companion object {
        private const val ERROR_CODE_ALREADY_SHOWN = 1
        private const val CLOSE_MILLIS = 1000L

        /**
         * Ignores context, unit id and request, which the SDK uses to fetch the ad.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            val watchMillis = StandInAdNetwork.takeRewardedAd()
            Handler(Looper.getMainLooper()).post {
                if (watchMillis != null) loadCallback.onAdLoaded(RewardedAd(watchMillis))
                else loadCallback.onAdFailedToLoad(LoadAdError.noNetwork())
            }
        }

        /**
         * Lets [millis] pass on the clock the app reads (System.currentTimeMillis). SystemClock.sleep
         * waits on a device and moves Robolectric's clock forward; the loop covers a real clock that
         * has not got there yet.
         */
        private fun watch(millis: Long) {
            if (millis <= 0) return
            val end = System.currentTimeMillis() + millis
            SystemClock.sleep(millis)
            var left = end - System.currentTimeMillis()
            while (left > 0) {
                Thread.sleep(left)
                left = end - System.currentTimeMillis()
            }
        }
    }
}
