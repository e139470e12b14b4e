package com.jalteria.bcalculator.ui.home

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalteria.bcalculator.AppDatabase
import com.jalteria.bcalculator.History
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    lateinit var db: AppDatabase
    private var histories: List<History> = ArrayList()

    private lateinit var ctx: Context

    private var adsWidthWeight = 0f
    private var centerAdReloading = false
    private var centerAdLoader : AdLoader? = null


    private lateinit var editResultLL: LinearLayout
    private lateinit var menuBtnsLL: LinearLayout



    // history
    private lateinit var histLL: LinearLayout
    private lateinit var hist0BT: Button
    private lateinit var hist1BT: Button
    private lateinit var hist2BT: Button
    private lateinit var hist3BT: Button
    private lateinit var hist4BT: Button
    private lateinit var spaceHistTV: TextView


    // camera input and ads
    private lateinit var camInputMainLL: LinearLayout
    private lateinit var camInputUpSpaceLL: LinearLayout
    private lateinit var adsLL: LinearLayout
    private lateinit var spaceTV: TextView

    // BTs
    private lateinit var bsIBT: ImageButton
    private lateinit var piBT: Button
    private lateinit var squareBT: Button
    private lateinit var rootBT: Button
    private lateinit var factBT: Button
    private lateinit var modBT: Button


    /**
     * Clamps a cursor position into 0..str.length, e.g. -2 becomes 0 and 9 on a 5-char string
     * becomes 5.
     */
    private fun checkPosAvailability(str: String, pos: Int): Int {
        var p = pos
        p = if (p<0) 0 else p
        p = if (p>str.length) str.length else p

        return p
    }

    /**
     * Fills the five history buttons newest first: button i shows histories[lastIndex - i], so
     * with 3 entries buttons 0..2 show the last three and buttons 3 and 4 are hidden.
     */
    private fun setHistoryBtns() {
        var len = if (histories.size < 5) histories.size else 5

        for (i in 0 until len) {
            when (i) {
                0 -> { hist0BT.text = histories[histories.lastIndex].equResult
                       hist0BT.visibility = View.VISIBLE
                }
                1 -> { hist1BT.text = histories[histories.lastIndex-1].equResult
                       hist1BT.visibility = View.VISIBLE
                }
                2 -> { hist2BT.text = histories[histories.lastIndex-2].equResult
                       hist2BT.visibility = View.VISIBLE
                }
                3 -> { hist3BT.text = histories[histories.lastIndex-3].equResult
                       hist3BT.visibility = View.VISIBLE
                }
                4 -> { hist4BT.text = histories[histories.lastIndex-4].equResult
                       hist4BT.visibility = View.VISIBLE
                }
            }
        }

        // Hides the remaining slots from len up to 4; INVISIBLE keeps their space in the row so
        // the layout does not shift when the history is short.
        while (len < 5) {
            when (len) {
                0 -> { hist0BT.visibility = View.INVISIBLE }
                1 -> { hist1BT.visibility = View.INVISIBLE }
                2 -> { hist2BT.visibility = View.INVISIBLE }
                3 -> { hist3BT.visibility = View.INVISIBLE }
                4 -> { hist4BT.visibility = View.INVISIBLE }
            }
            len++
        }
    }

    /**
     * Wraps the chosen entry's expression in parentheses so it inserts as one operand; an index
     * past the stored history inserts a bare "(" instead.
     */
    private fun inputHistory(idx: Int) {
        var e = "("
        if (idx < histories.size) {
            when (idx) {
                0 -> { e += histories[histories.lastIndex].equString   }
                1 -> { e += histories[histories.lastIndex-1].equString }
                2 -> { e += histories[histories.lastIndex-2].equString }
                3 -> { e += histories[histories.lastIndex-3].equString }
                4 -> { e += histories[histories.lastIndex-4].equString }
            }
            e += ")"
        }

        insertChar(e)
    }

    private fun initDB() {
        // Runs on the IO dispatcher, so setHistoryBtns here touches views off the main thread.
        CoroutineScope(Dispatchers.IO).launch {

            val histDao = db.historyDao()

            setHistories(histDao.getAll())

            setHistoryBtns()
        }
    }

    private fun animateExtBtns(anim: ValueAnimator) {
        val w = anim.animatedValue as Float

        var piPM = piBT.layoutParams as LinearLayout.LayoutParams
        piPM.weight = w
        piBT.layoutParams = piPM

        // All five extra buttons share one LayoutParams object, so they always keep equal weights.
        squareBT.layoutParams = piPM
        rootBT.layoutParams = piPM
        factBT.layoutParams = piPM
        modBT.layoutParams = piPM

        piPM = bsIBT.layoutParams as LinearLayout.LayoutParams
        // Backspace shrinks as the extra buttons grow: at w = 1 its weight is 0.8, at w = 0 it is
        // 1.
        piPM.weight = 1 - w/5
        bsIBT.layoutParams = piPM

    }

    private fun animateHistBtns(anim: ValueAnimator) {
        val v = anim.animatedValue as Float

        val pm = histLL.layoutParams as LinearLayout.LayoutParams
        pm.weight = v
        histLL.layoutParams = pm

        val pm2 = spaceHistTV.layoutParams as LinearLayout.LayoutParams
        // The history row and its spacer always sum to 5.5, so the surrounding layout keeps its
        // size during the animation.
        pm2.weight = 5.5f - v
        spaceHistTV.layoutParams = pm2
    }

    private fun animateEditResultBtns(anim: ValueAnimator) {
        val v = anim.animatedValue as Float

        val pm = editResultLL.layoutParams as LinearLayout.LayoutParams
        pm.weight = v
        editResultLL.layoutParams = pm

        val pm2 = menuBtnsLL.layoutParams as LinearLayout.LayoutParams
        // Menu weight grows linearly with v; at v = 0 it is 0.47 and at v = 4.7 it is about 0.97.
        pm2.weight = 0.47f + v * 0.10638298f
        menuBtnsLL.layoutParams = pm2
    }

    private fun animateAds(anim: ValueAnimator) {
        val w = anim.animatedValue as Float

        val pm = adsLL.layoutParams as LinearLayout.LayoutParams
        // Ad and spacer split adsWidthWeight between them, so the total stays fixed while w runs
        // from 0 to 1.
        pm.weight = adsWidthWeight * w
        adsLL.layoutParams = pm

        val pm2 = spaceTV.layoutParams as LinearLayout.LayoutParams
        pm2.weight = adsWidthWeight * (1 - w)
        spaceTV.layoutParams = pm2
    }

    private fun animateCamInput(anim: ValueAnimator) {
        val w = anim.animatedValue as Float

        val pm = camInputMainLL.layoutParams as LinearLayout.LayoutParams
        pm.weight = w
        camInputMainLL.layoutParams = pm

        val pm2 = camInputUpSpaceLL.layoutParams as LinearLayout.LayoutParams
        // Camera panel and spacer always sum to 6.
        pm2.weight = 6f - w
        camInputUpSpaceLL.layoutParams = pm2
    }

    private fun loadCenterAds() {
        // Set before the request so callers can tell a load is in progress until the listener
        // reports back.
        centerAdReloading = true
        // Loading Center Ad
        centerAdLoader = AdLoader.Builder(ctx, "ca-app-pub-0000000000000000/0000000000")
            .forNativeAd { ad ->
                onCenterAdLoaded(ad)
            }
            .withAdListener(CenterAdListener())
            .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT).build())
            .build()


        centerAdLoader!!.loadAd(AdRequest.Builder().build())
    }


}
