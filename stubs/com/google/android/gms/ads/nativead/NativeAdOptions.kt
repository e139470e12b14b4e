// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
// How a native ad should be laid out; kept, not acted on.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

class NativeAdOptions private constructor(
    val adChoicesPlacement: Int,
    val videoOptions: VideoOptions?,
    val mediaAspectRatio: Int,
) {
    class Builder {
        private var adChoicesPlacement = ADCHOICES_TOP_RIGHT
        private var videoOptions: VideoOptions? = null
        private var mediaAspectRatio = 0

        fun setAdChoicesPlacement(placement: Int): Builder = apply { adChoicesPlacement = placement }

        fun setVideoOptions(options: VideoOptions): Builder = apply { videoOptions = options }

        fun setMediaAspectRatio(ratio: Int): Builder = apply { mediaAspectRatio = ratio }

        fun build(): NativeAdOptions = NativeAdOptions(adChoicesPlacement, videoOptions, mediaAspectRatio)
    }

    companion object {
        /**
         * Only two placements here; the SDK also defines ADCHOICES_TOP_LEFT and
         * ADCHOICES_BOTTOM_LEFT.
         */
        const val ADCHOICES_TOP_RIGHT: Int = 1
        const val ADCHOICES_BOTTOM_RIGHT: Int = 2
    }
}
