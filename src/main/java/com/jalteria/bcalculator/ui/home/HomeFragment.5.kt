package com.jalteria.bcalculator.ui.home

import android.Manifest
import android.animation.ValueAnimator
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jalteria.bcalculator.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAd

class HomeFragment : Fragment() {

    /**
     * The ads panel weight runs between 2.8 (oprExt off) and near zero; it ends at 0.001 rather
     * than 0 so the panel keeps a nonzero weight while hidden.
     */
    private val adsHideAnim = ValueAnimator.ofFloat(2.8f, 0.001f)
    private val adsShowAnim = ValueAnimator.ofFloat(0.001f, 2.8f)
    private val extShowAnim = ValueAnimator.ofFloat(18.842f, 8f)
    private val extHideAnim = ValueAnimator.ofFloat(8f, 18.842f)
    private val histShowAnim = ValueAnimator.ofFloat(17.947f, 8f)
    private val histHideAnim = ValueAnimator.ofFloat(8f,17.947f)

    private lateinit var root: View

    private lateinit var mainWinOverLL: LinearLayout
    private lateinit var spaceHistTV: TextView
    private lateinit var spaceRightMainWinLL: LinearLayout
    private lateinit var spaceBottomMainWinLL: LinearLayout
    private lateinit var iMoreIBT: ImageButton
    private lateinit var moreIBT: ImageButton
    private lateinit var iHistIBT: ImageButton
    private lateinit var histIBT: ImageButton
    private lateinit var bsIBT: ImageButton
    private lateinit var piBT: Button
    private lateinit var squareBT: Button
    private var centerAdLoader: AdLoader? = null
    private lateinit var adsLL: LinearLayout
    private lateinit var camStateIBT: ImageButton
    private lateinit var histLL: LinearLayout
    private lateinit var hist0BT: Button
    private lateinit var histCTV: TextView
    private lateinit var rootBT: Button
    private lateinit var factBT: Button
    private lateinit var modBT: Button

    private lateinit var pref: SharedPreferences
    private lateinit var camSearchAnim: AlphaAnimation

    private var camReady = false

    private var lastAdUpdateTime = 0L

    private var centerAdRatio = 0.9508471f
    private var centerAdRatioExt = 2.221182f
    private var centerAdReloading = false

    private var adsWidthWeight = 2.8f

    private fun destroyCenterAds() {
        adsHideAnim.start()
        root.findViewById<TemplateView>(R.id.my_template).destroyNativeAd()
    }

    private fun reloadCenterAds(force: Boolean = false) {
        // A reload already in flight is never restarted, even when forced.
        if (centerAdReloading) return
        // Reloads are throttled to one per 60000 ms (one minute) unless force is set; the elapsed
        // time is measured from the last completed load, not the last request.
        if (System.currentTimeMillis() >= lastAdUpdateTime + 60000 || force) {
            // The old ad is hidden and destroyed before the new request so two ads are never bound
            // to the template at once.
            destroyCenterAds()
            loadCenterAds()
        }
    }

    /**
     * Drives the history-add animation: alpha in 0..1 moves weight from histCTV to hist0BT, and
     * scales the main-window spacers, e.g. alpha 0.5 gives weights 0.5/0.5, 2.5 right and 12
     * bottom.
     */
    private fun animateAddHist(anim : ValueAnimator) {
        val alpha = anim.animatedValue as Float
        hist0BT.layoutParams = (hist0BT.layoutParams as LinearLayout.LayoutParams).apply {
            weight = alpha
        }
        histCTV.layoutParams = (histCTV.layoutParams as LinearLayout.LayoutParams).apply {
            weight = 1 - alpha
        }
        // The overlay must be visible before the spacer weights change, otherwise the animated
        // layout is not shown.
        mainWinOverLL.visibility = View.VISIBLE
        spaceRightMainWinLL.layoutParams = (spaceRightMainWinLL.layoutParams as LinearLayout.LayoutParams).apply {
            weight = alpha*5f
        }
        spaceBottomMainWinLL.layoutParams = (spaceBottomMainWinLL.layoutParams as LinearLayout.LayoutParams).apply {
            weight = alpha*24f
        }
    }

    private fun saveOprExt(it: Boolean) {
        val pEdit = pref.edit()
        pEdit.putBoolean("oprExt", it)
        pEdit.apply()
    }

    private fun saveHistShow(it: Boolean) {
        val pEdit = pref.edit()
        pEdit.putBoolean("histShow", it)
        pEdit.apply()
    }

    private fun saveDarkMode(it: Boolean) {
        val pEdit = pref.edit()
        pEdit.putBoolean("darkMode", it)
        pEdit.apply()
    }

    /**
     * When dis is set the final layout is applied directly without animating, so restored state
     * shows at once; otherwise the matching animation does the resize.
     */
    private fun setOprExt(it: Boolean, dis: Boolean = false) {
        if (it) {
            moreIBT.visibility = View.GONE
            iMoreIBT.visibility = View.VISIBLE
            piBT.visibility = View.VISIBLE
            squareBT.visibility = View.VISIBLE
            rootBT.visibility = View.VISIBLE
            factBT.visibility = View.VISIBLE
            modBT.visibility = View.VISIBLE
            // Wider ads weight matches the extended operator row; onCenterAdLoaded reads this
            // value to pick the aspect ratio.
            adsWidthWeight = 3f
            if (dis) {
                // The extra operator buttons all share the layout params of piBT
                val params =
                    (piBT.layoutParams as LinearLayout.LayoutParams).apply { weight = 1f }
                piBT.layoutParams = params
                squareBT.layoutParams = params
                rootBT.layoutParams = params
                factBT.layoutParams = params
                modBT.layoutParams = params
                bsIBT.layoutParams =
                    (bsIBT.layoutParams as LinearLayout.LayoutParams).apply { weight = 0.8f }
                adsLL.layoutParams =
                    (adsLL.layoutParams as LinearLayout.LayoutParams).apply { weight = adsWidthWeight }
            } else {
                extShowAnim.start()
            }
        } else {
            iMoreIBT.visibility = View.GONE
            moreIBT.visibility = View.VISIBLE
            adsWidthWeight = 2.8f
            if (dis) {
                // When animating, the buttons stay visible here and are left to extHideAnim.
                piBT.visibility = View.GONE
                squareBT.visibility = View.GONE
                rootBT.visibility = View.GONE
                factBT.visibility = View.GONE
                modBT.visibility = View.GONE
                bsIBT.layoutParams =
                    (bsIBT.layoutParams as LinearLayout.LayoutParams).apply { weight = 1f }
            } else {
                extHideAnim.start()
            }
        }

    }

    private fun setHistShow(it: Boolean, dis: Boolean = false) {
        if (it) {
            histIBT.visibility = View.GONE
            iHistIBT.visibility = View.VISIBLE
            // Showing always animates; dis only affects the hiding path.
            histShowAnim.start()
        } else {
            iHistIBT.visibility = View.GONE
            histIBT.visibility = View.VISIBLE
            if (dis) {
                histLL.layoutParams =
                    (histLL.layoutParams as LinearLayout.LayoutParams).apply { weight = 0f }
                spaceHistTV.layoutParams =
                    (spaceHistTV.layoutParams as LinearLayout.LayoutParams).apply { weight = 5.5f }
            } else {
                histHideAnim.start()
            }
        }
    }
    private fun requestCamPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 99 identifies this camera request in the permission result callback.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 99)
        }
    }

    private fun resumeCamera() {
        // Nothing starts until the camera is ready; the search icon then blinks by fading 0 to 1
        // and back forever, 300 ms each way.
        if (camReady) {
            camStateIBT.setImageResource(R.drawable.ic_baseline_search_24)
            camSearchAnim = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 300
                startOffset = 20
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
            camStateIBT.startAnimation(camSearchAnim)
            analyzeImage()
        }

    }

    companion object {
        /**
         * Kept in the companion so the load callback reaches the fragment only through the passed
         * instance.
         */
        private fun onCenterAdLoaded(it: HomeFragment, ad: NativeAd) {
            val myTest = it.root.findViewById<TemplateView>(R.id.my_template)
            // The exact float compare works because adsWidthWeight is only ever assigned the
            // literals 2.8f or 3f, so 2.8f here means the operator row is collapsed and the
            // narrower ratio applies.
            if (it.adsWidthWeight == 2.8f)
                myTest.setNativeAd(ad, it.centerAdRatio, 0f, 0)
            else
                myTest.setNativeAd(ad, it.centerAdRatioExt, 0f, 0)
            // A loader can still be fetching further ads; the timestamp, reveal animation and
            // reloading flag are only updated once it reports it is no longer loading.
            if (it.centerAdLoader?.isLoading == false) {
                it.lastAdUpdateTime = System.currentTimeMillis()
                it.adsLL.visibility = View.VISIBLE
                it.adsShowAnim.start()
                it.centerAdReloading = false
            }
        }
    }
}
