package com.jalteria.bcalculator.ui.home

import android.animation.ValueAnimator
import androidx.fragment.app.Fragment

// Animation listeners that forward ValueAnimator updates to the matching animate methods.
class HomeFragment : Fragment() {

    /**
     * Two listeners per group share one target, so both animators of a pair drive the same animate
     * method; changing one target means changing its twin.
     */
    private fun onCreateViewHistBtnsAnim1(anim: ValueAnimator) {
        animateHistBtns(anim)
    }

    private fun onCreateViewHistBtnsAnim2(anim: ValueAnimator) {
        animateHistBtns(anim)
    }

    private fun onCreateViewAddHistAnim(anim: ValueAnimator) {
        animateAddHist(anim)
    }

    private fun onCreateViewEditResultBtnsAnim1(anim: ValueAnimator) {
        animateEditResultBtns(anim)
    }

    private fun onCreateViewEditResultBtnsAnim2(anim: ValueAnimator) {
        animateEditResultBtns(anim)
    }

    /**
     * Ads, camera input, edit-result and history buttons each forward the animator unchanged; any
     * value mapping happens in the animate methods.
     */
    private fun onCreateViewAdsAnim1(anim: ValueAnimator) {
        animateAds(anim)
    }

    private fun onCreateViewAdsAnim2(anim: ValueAnimator) {
        animateAds(anim)
    }

    private fun onCreateViewCamInputAnim1(anim: ValueAnimator) {
        animateCamInput(anim)
    }

    private fun onCreateViewCamInputAnim2(anim: ValueAnimator) {
        animateCamInput(anim)
    }

}
