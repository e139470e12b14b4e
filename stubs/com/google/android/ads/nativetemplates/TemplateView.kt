// Stand-in for the native-ad TemplateView (Google's native templates): no ad network is reachable
// here, so there is no ad content to lay out. A plain FrameLayout that keeps the ad it is given.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The ad last given to setNativeAd, null before that and after destroyNativeAd. */
    var nativeAd: NativeAd? = null
        private set

    /**
     * The media's share of the card, for the card's layout weight. [ratio] is the card's
     * width/height and [bottomRatio] the width/height of the strip under the media, so the strip
     * takes ratio / bottomRatio of the height and the media the rest. Without a usable strip
     * (bottomRatio 0, a ratio not finite or a share outside (0, 1]) the media takes the whole card: 1.
     */
    var mediaWeight: Float = 1f
        private set

    fun setNativeAd(ad: NativeAd, ratio: Float, bottomRatio: Float, type: Int) {
        // Only keeps the ad; the SDK's template fills its headline, icon and media views from it.
        nativeAd = ad
        val share = 1f - ratio / bottomRatio
        mediaWeight = if (ratio > 0f && bottomRatio > 0f && share > 0f && share <= 1f && share.isFinite()) share else 1f
    }

    fun destroyNativeAd() {
        nativeAd = null
    }
}
