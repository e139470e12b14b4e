package com.jalteria.bcalculator.ui.home

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.text.TextWatcher
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.jalteria.bcalculator.AppDatabase
import com.jalteria.bcalculator.History
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.rewarded.RewardedAd
import java.math.BigDecimal
import java.util.concurrent.ExecutorService

class HomeFragment : Fragment() {
    private lateinit var root: View
    private lateinit var ctx: Context
    private lateinit var homeViewModel: HomeViewModel
    private var pref: SharedPreferences? = null //for set
    private var prefCam: SharedPreferences? = null
    private lateinit var db: AppDatabase
    private lateinit var mainWinTW: TextWatcher
    private lateinit var histCTV: TextView
    private lateinit var adsLL: LinearLayout
    private lateinit var displayLL: LinearLayout
    private lateinit var mainWinET: EditText
    private lateinit var spaceTV: TextView
    private lateinit var spaceRightMainWinLL: LinearLayout
    private lateinit var copyIBT: ImageButton
    private lateinit var spaceHistTV: TextView
    private lateinit var histLL: LinearLayout
    private lateinit var editResultLL: LinearLayout
    private lateinit var mainWinOverET: EditText
    private lateinit var spaceBottomMainWinLL: LinearLayout
    private lateinit var subWinTV: TextView
    private lateinit var hist4BT: Button
    private lateinit var hist1BT: Button
    private lateinit var hist3BT: Button
    private lateinit var hist0BT: Button
    private lateinit var hist2BT: Button
    private lateinit var spaceTopMainWinLL: LinearLayout
    private lateinit var shareIBT: ImageButton
    private lateinit var bsIBT: ImageButton
    private lateinit var iMoreIBT: ImageButton
    private lateinit var iHistIBT: ImageButton
    private lateinit var perBT: Button
    private lateinit var cBT: Button
    private lateinit var divBT: Button
    private lateinit var mulBT: Button
    private lateinit var mnsBT: Button
    private lateinit var plsBT: Button
    private lateinit var pntBT: Button
    private lateinit var equBT: Button
    private lateinit var n0BT: Button
    private lateinit var n1BT: Button
    private lateinit var n2BT: Button
    private lateinit var n3BT: Button
    private lateinit var n4BT: Button
    private lateinit var n5BT: Button
    private lateinit var n6BT: Button
    private lateinit var n7BT: Button
    private lateinit var n8BT: Button
    private lateinit var n9BT: Button
    private lateinit var n00BT: Button
    private lateinit var clearBT: Button
    private lateinit var baseInputLL: LinearLayout
    private lateinit var previewFL: FrameLayout
    private lateinit var camStateIBT: ImageButton
    private lateinit var batteryIV: ImageView
    private lateinit var camInputLL: LinearLayout
    private lateinit var camInputMainLL: LinearLayout
    private lateinit var camInputUpSpaceLL: LinearLayout
    private lateinit var camNotiTV: TextView
    private lateinit var camNotiOkBT: Button
    private lateinit var camNotiNoBT: Button
    private lateinit var camNotiLL: LinearLayout
    private lateinit var adCamLL: LinearLayout
    private lateinit var camCreditTV: TextView
    private lateinit var camChargeBT: Button
    private lateinit var camCloseIBT: ImageButton
    private lateinit var adCamCV: CardView
    private lateinit var camOpenIBT: ImageButton
    private lateinit var camSearchAnim: AlphaAnimation
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraSelector: CameraSelector? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camOpened = false
    private var camReady = false
    private lateinit var camAdLoader: AdLoader
    private var camRewardedAd: RewardedAd? = null
    private var camRewardedAdLoading = false
    private var camRewardedAdStartTime = 0L
    private var camCreditCharged = 0
    private lateinit var centerAdLoader: AdLoader
    private var lastAdUpdateTime = 0L



    private lateinit var menuBtnsLL: LinearLayout
    private lateinit var overlayRL: RelativeLayout
    private lateinit var moreIBT: ImageButton
    private lateinit var navIBT: ImageButton
    private lateinit var histIBT: ImageButton
    private lateinit var rootBT: Button

    private lateinit var modBT: Button
    private lateinit var braBT: Button
    private lateinit var factBT: Button
    private lateinit var mainWinOverLL: LinearLayout
    private val maxNumHistories: Int = 5
    private var setting = SETTING()
    private var braChar = "("
    /**
     * This is the largest argument the factorial accepts.
     */
    private val maxFact = 999.toBigDecimal()
    private val maxPrecision = 20
    private val maxE = 5000
    var centerAdRatio = 1f
    var centerAdRatioExt = 1f
    private var camAdRatio = 1f
    private var camAdBotRatio = 1f
    private var adsWidthWeight = 2.8f
    private val adsShowAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(150)
    private val adsHideAnim = ValueAnimator.ofFloat(1f, 0f).setDuration(150)
    private val extShowAnim = ValueAnimator.ofFloat(0f, 1f)
    private val extHideAnim = ValueAnimator.ofFloat(1f, 0f)
    /**
     * These animate to 5.5 rather than 1, which matches a layout weight and not an alpha.
     */
    private val histShowAnim = ValueAnimator.ofFloat(0f, 5.5f)
    private val histHideAnim = ValueAnimator.ofFloat(5.5f, 0f)
    private val camInputShowAnim = ValueAnimator.ofFloat(0f, 6f)
    private val camInputHideAnim = ValueAnimator.ofFloat(6f, 0f)
    private var camEqu = EQUATION()
    private var camCreditFree = 1
    private var camNotiCredit = true
    private val creditDailyFree = 10
    private lateinit var squareBT: Button
    private lateinit var piBT: Button
    var showResult = false
    var level = 0
    var afterEqual = false
    var editResultShow = false
    var centerAdReloading = false
    private var changePos = -1
    var lastValueStr = ""
    var lastOperator = ""
    var lastChildEquStr = ""
    var error: ERROR = ERROR.NONE
    var histories = mutableListOf<History>()
    /**
     * Built from the string of the double so BigDecimal gets the short decimal form and not the
     * exact binary expansion.
     */
    val pi = BigDecimal(Math.PI.toString())

    private fun isDigit(s: String): Boolean
    {
        return when (s) {
            "0","1","2","3","4","5","6","7","8","9" -> true
            else -> false
        }
    }
    /**
     * The default str and pos only work for one-char operators.
     */
    private fun isOperator(s: String, str: String = "", pos: Int = 0): Boolean // ex: ("-",) = true
    {
        return when (s) {
            "*","+","-","/","×","÷","^" -> true
            "m" -> getChar(pos+1,str,2) =="od"
            else -> false
        }
    }
    private fun isPreOperator(s: String): Boolean // ex: ("-",) = true
    {
        return when (s) {
                          "-","√" -> true
            else -> false
        }
    }
    private fun isSufOperator(s: String): Boolean // ex: ("%",) = true
    {
        return when (s) {
            "%","!" -> true
            else -> false
        }
    }

    /**
     * Switches off the buttons that need a preceding operand. Minus stays enabled because it also
     * works as a prefix sign.
     */
    private fun setInitialBtnState()
    {
        bsIBT.isEnabled = false
        perBT.isEnabled = false
        divBT.isEnabled = false
        mulBT.isEnabled = false
        plsBT.isEnabled = false
        equBT.isEnabled = false
    }
    private fun setAllBtnEnabled()
    {
        n00BT.isEnabled = true
        pntBT.isEnabled = true
        bsIBT.isEnabled = true
        perBT.isEnabled = true
        divBT.isEnabled = true
        mulBT.isEnabled = true
        mnsBT.isEnabled = true
        plsBT.isEnabled = true
        equBT.isEnabled = true
        cBT.isEnabled   = true
    }

    private fun getChar(pos: Int, str: String, getLen: Int = 1): String {
        var char = ""
        // Returns "" when the window would run past either end of str, including negative pos, so
        // callers can look at neighbours without bounds checks. For example, getChar(3, "12+", 1)
        // gives "".
        if (pos in 0..(str.length - getLen)) char = str.substring(pos, pos + getLen)
        return char
    }
    private fun setBtnState(last: String = "", next: String = "") {
        // Everything is enabled first, so each branch only has to switch off what does not apply
        // after last.
        setAllBtnEnabled()
        when (last) {
            "" -> {
                setInitialBtnState()
                // With both last and next empty there is nothing left to clear, so C is disabled
                // too.
                if (next == "") cBT.isEnabled = false
            }
            "(" -> {
                // After "(" only a number, a prefix operator or another bracket can follow. C and
                // backspace stay enabled because there is text to remove.
                setInitialBtnState()
                cBT.isEnabled = true
                bsIBT.isEnabled = true
            }
        }
    }
    private fun deleteChar(start: Int, end: Int, input: String): String {
        // An empty or reversed range, or a negative start, leaves the input unchanged, so callers
        // can pass computed positions without checking them first.
        if (end > start && start >= 0 && end >= 0) {
            var output = input.substring(0, start) +
                    input.substring(end, input.length)
            return output
        }
        return input
    }
    private fun deleteLastChar(input: String): String
    {
        // On an empty input the range is (-1, 0), which the guard in deleteChar turns into a
        // no-op.
        return deleteChar(input.length - 1, input.length, input)
    }
    /**
     * Removes trailing chars until it reaches one that can end an operand (digit, "%", "!", "π" or
     * ")"). For example, "12+(-" becomes "12". With no such char the whole input is removed.
     */
    private fun deleteLastInvalidChar(input: String): String {
        var count = 0
        // count holds the number of trailing chars to drop, and it is always at most input.length.
        for (i in (input.length - 1) downTo 0) {
            if (isDigit(getChar(i,input)) || isSufOperator(getChar(i,input))
                || getChar(i,input) == "π" || getChar(i,input) == ")") {
                break
            }
            count++
        }
        return deleteChar(input.length - count, input.length, input)
    }
    private fun deleteChar() {
        val cs0 = mainWinET.selectionStart
        val cs1 = mainWinET.selectionEnd
        val str = mainWinET.text.toString()
        var lenDel = 1

        // A non-empty selection is removed as a whole and the cursor is placed at its start.
        if (cs1 != cs0) {
            changePos = cs0
            mainWinET.setText(deleteChar(cs0,cs1,str))
        }
        else if (cs0 != 0) {
            // With no selection, the count of chars to remove depends on the char left of the
            // cursor: "," removes it with the digit before it, "o" is taken as the middle of "mod"
            // and removes two, "d" as its end and removes all three.
            when (getChar(cs0 - 1,str)) {
                "," -> lenDel = 2
                "o" -> lenDel = 2
                "d" -> lenDel = 3
                else ->{
                // An operator just left of a cursor that is not at the end of the text, with "%"
                // before it, is removed together with that "%", so two chars go.
                if ((isOperator(getChar(cs0 - 1,str))) && cs1 != str.length) {
                    if (getChar(cs0 - 2,str) == "%") lenDel = 2
                }}
            }
            // changePos is set before setText so any listener on the text can put the cursor back
            // where the deletion started.
            changePos = cs0 - lenDel
            mainWinET.setText(deleteChar(cs0 - lenDel,cs1,str))
        }
    }

}
