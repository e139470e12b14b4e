/*
 * Drives a calculator screen in which keypad buttons edit an expression field that is re-parsed
 * after every change. insertChar and deleteChar edit the text and record changePos. The
 * TextWatcher then calls parseEquation, rewrites the field with the normalized string, moves the
 * cursor by the change in length and shows the running result in the sub window. The equals key
 * moves that result into the main field, keeps up to five recent calculations for the history
 * buttons, hands each one to saveHistory on an IO coroutine, and sets up a repeat of the last
 * operation. A camera mode binds a CameraX preview and, on request, a text-recognition analyzer;
 * recognized text is filtered and parsed, and an accepted result costs one credit from a pool that
 * refills daily and can be recharged by watching a rewarded ad. Native and rewarded ads load into
 * weighted layout slots whose sizes ValueAnimators animate.
 */
package com.jalteria.bcalculator.ui.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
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
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.pow
import kotlin.math.sqrt
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.Manifest
import android.content.pm.PackageManager
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import com.jalteria.bcalculator.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import android.util.Size
import android.widget.Toast
import androidx.camera.view.PreviewView
import androidx.core.content.edit
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import android.os.Build
import android.view.MotionEvent
import androidx.annotation.RequiresApi
import com.google.android.gms.ads.VideoOptions
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.time.LocalDate
import java.util.concurrent.Executors
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context.CLIPBOARD_SERVICE
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.ViewModelProviders
import androidx.room.Room
import androidx.core.view.GravityCompat
import com.jalteria.bcalculator.MainActivity

class HomeFragment : Fragment() {
    /**
     * The inflated fragment layout. Every findViewById in this class goes through it, including
     * the ad template lookups made from the companion object.
     */
    private lateinit var root: View
    /**
     * Taken from the container in onCreateView, so it stays unset when onCreateView receives a
     * null container. The ad loaders, preferences and toasts all use it.
     */
    private lateinit var ctx: Context
    private lateinit var homeViewModel: HomeViewModel
    /**
     * Preferences file "set", which holds the oprExt, histShow and darkMode flags. The save
     * methods dereference it with !!, so they may run only after onCreateView has assigned it.
     */
    private var pref: SharedPreferences? = null //for set
    /**
     * Preferences file "cam", which holds the credit counters and the last access day. It is
     * assigned in initCamera, so the credit save methods do nothing through ?. until the camera
     * has been opened once.
     */
    private var prefCam: SharedPreferences? = null
    /**
     * initDB reads it on an IO coroutine right after onCreateView builds it.
     */
    lateinit var db: AppDatabase
    /**
     * Re-parses the main window on every change and detaches itself while it rewrites the text.
     * insertChar, onEqualClick and the camera code also detach it whenever their setText must not
     * be parsed as an edit.
     */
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
    /**
     * The single thread on which the image analyzer runs. initCamera creates it and closeCamera
     * shuts it down, so each camera session gets a new one.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraSelector: CameraSelector? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * True from openCamera until closeCamera. While it is set, history buttons are ignored and a
     * touch on the main window closes the camera.
     */
    private var camOpened = false
    /**
     * True once readyCamera has bound a preview. onCamStartClick uses it to choose between
     * starting the preview and starting recognition; pauseCamera and closeCamera clear it.
     */
    private var camReady = false
    private lateinit var camAdLoader: AdLoader
    /**
     * The preloaded rewarded ad. It is null when no ad is loaded, and it is set back to null after
     * the ad is dismissed or fails to show.
     */
    private var camRewardedAd: RewardedAd? = null
    /**
     * Set while a load is in flight, so showCamRewardedAd does not start a second one.
     */
    private var camRewardedAdLoading = false
    /**
     * The moment the rewarded ad went full screen; the reward is counted in seconds from it.
     */
    private var camRewardedAdStartTime = 0L
    /**
     * Credits earned from rewarded ads. They are spent only when free credits cannot cover a
     * charge. After each charge, free plus charged is trimmed to at most CAM_CREDIT_COUNT.
     */
    private var camCreditCharged = 0
    private lateinit var centerAdLoader: AdLoader
    /**
     * The time the last center ad finished loading. reloadCenterAds waits 60 000 ms from it unless
     * forced.
     */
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
    /**
     * The number of history buttons. When a new result arrives, histories is trimmed to this many
     * entries, and only the newest this many are shown.
     */
    internal val maxNumHistories = 5
    private var setting = SETTING()
    /**
     * The character the bracket key inserts, "(" or ")". setBracketChar picks it from the char
     * before the cursor and the bracket depth there.
     */
    private var braChar = "("
    /**
     * The largest operand the factorial accepts. Larger, fractional or negative operands leave the
     * "!" out of the expression.
     */
    private val maxFact = 999.toBigDecimal()
    /**
     * The number of significant digits kept for results. Divisions keep maxPrecision - 1 decimals,
     * and longer results are rounded to this many digits by reformLongValue.
     */
    private val maxPrecision = 20
    /**
     * The bound on the decimal exponent of a rounded result. Beyond ±maxE, reformLongValue flags
     * LARGEVAL and clears the value.
     */
    private val maxE = 5000
    /**
     * Width-to-height ratios of the ad slot: centerAdRatio with the extra operator row hidden,
     * centerAdRatioExt with it shown. The ad-area layout listener measures them once, and they are
     * passed to the template when a center ad loads.
     */
    var centerAdRatio = 1f
    var centerAdRatioExt = 1f
    private var camAdRatio = 1f
    private var camAdBotRatio = 1f
    /**
     * The total layout weight that the ad slot shares with its spacer: 2.8 with the extra
     * operators hidden, 3 with them shown. onCenterAdLoaded tests for 2.8 to choose the ratio.
     */
    private var adsWidthWeight = 2.8f
    /**
     * These run for 150 ms between 0 and 1, and animateAds scales adsWidthWeight by the current
     * value.
     */
    private val adsShowAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(150)
    private val adsHideAnim = ValueAnimator.ofFloat(1f, 0f).setDuration(150)
    /**
     * These drive the weight of each extra operator button between 0 and 1 with the default
     * duration. The hide animator's end listener sets the buttons GONE.
     */
    private val extShowAnim = ValueAnimator.ofFloat(0f, 1f)
    private val extHideAnim = ValueAnimator.ofFloat(1f, 0f)
    /**
     * The history panel's weight runs between 0 and 5.5, which is the total it shares with its
     * spacer in animateHistBtns.
     */
    private val histShowAnim = ValueAnimator.ofFloat(0f, 5.5f)
    private val histHideAnim = ValueAnimator.ofFloat(5.5f, 0f)
    /**
     * The camera panel's weight runs between 0 and 6, the total it shares with the spacer above
     * it. The end of the show animation opens the camera, and the end of the hide animation calls
     * finalCamera.
     */
    private val camInputShowAnim = ValueAnimator.ofFloat(0f, 6f)
    private val camInputHideAnim = ValueAnimator.ofFloat(6f, 0f)
    /**
     * The last equation parsed from recognized text. When it is accepted, its str goes to the main
     * window and its result to the sub window.
     */
    private var camEqu = EQUATION()
    /**
     * Free credits. initCamera replaces this value with the stored value or the daily amount, and
     * free credits are spent before charged ones.
     */
    private var camCreditFree = 1
    /**
     * Chooses what the notice buttons do. When true (credit notice), OK shows a rewarded ad; when
     * false (no-camera notice), OK requests the camera permission.
     */
    private var camNotiCredit = true
    /**
     * The number of free credits restored on the first camera use of a new day, and the default
     * when nothing is stored.
     */
    private val creditDailyFree = 10
    private lateinit var squareBT: Button
    private lateinit var piBT: Button
    /**
     * Set by parseEquation and its helpers once an operator or a constant yields a result worth
     * showing. showResult() clears it on error, and onEqualClick acts only while it is set.
     */
    var showResult = false
    /**
     * The number of unclosed left brackets at top level, recomputed from 0 by each parse. It picks
     * the bracket key's character at the end of the text and gives the number of ")" appended on
     * equals.
     */
    var level = 0
    /**
     * Set by equals. Afterwards, the next digit or π starts a new expression, and a second equals
     * repeats the last operation instead of adding a history entry.
     */
    var afterEqual = false
    /**
     * Whether the edit-result row is expanded. Equals sets it and the next edit clears it.
     */
    var editResultShow = false
    /**
     * Set while a center ad is loading, so reloadCenterAds starts no second load. onCenterAdLoaded
     * clears it once the loader has finished.
     */
    var centerAdReloading = false
    /**
     * The cursor index the last edit wants after re-parsing, or -1 when no key set one.
     * parseEquation also compares it with char positions to tell which char was just typed, and
     * the watcher resets it to -1.
     */
    private var changePos = -1
    /**
     * The last operand, operator and bracket content of the parsed expression, kept so that a
     * repeated equals can append the operator and operand again.
     */
    var lastValueStr = ""
    var lastOperator = ""
    var lastChildEquStr = ""
    /**
     * The error from the latest parse. It is reset to NONE before each parse and checked by
     * showResult and onEqualClick.
     */
    var error: ERROR = ERROR.NONE
    /**
     * Recent calculations, oldest first; the last element is the one shown on hist0BT.
     */
    var histories = mutableListOf<History>()
    /**
     * Math.PI passed through its decimal string, giving a BigDecimal with exactly the digits a
     * Double prints.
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
     * An "m" counts as the mod operator only when str holds "od" right after pos. With the default
     * empty str it never does, so in extractEquText it is the separate test for "m" that admits
     * it.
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
    /**
     * Suffix operators follow their operand, and parseEquation puts an implied "×" between one and
     * a digit that follows it.
     */
    private fun isSufOperator(s: String): Boolean // ex: ("%",) = true
    {
        return when (s) {
            "%","!" -> true
            else -> false
        }
    }

    /**
     * Disables the keys that need a left operand. The minus key stays enabled so that a negative
     * number can start the text.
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
    /**
     * Enables every key that setInitialBtnState can disable, plus 00, the point, minus and C.
     */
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

    /**
     * Returns getLen chars starting at pos, or "" when any of them would fall outside str,
     * including for a negative pos. Many callers rely on this "" instead of doing bounds checks.
     * Example: getChar(2, "3mod2", 2) is "od", and getChar(-1, "3") is "".
     */
    private fun getChar(pos: Int, str: String, getLen: Int = 1): String {
        var char = ""
        if (pos in 0..(str.length - getLen)) char = str.substring(pos, pos + getLen)
        return char
    }
    /**
     * last is the char left of the cursor and next is the char right of it. After an empty left
     * side or "(", the keys that need a left operand are off. C is off only when the field is
     * empty on both sides, and backspace stays on after "(".
     */
    private fun setBtnState(last: String = "", next: String = "") {
        setAllBtnEnabled()
        when (last) {
            "" -> {
                setInitialBtnState()
                if (next == "") cBT.isEnabled = false
            }
            "(" -> {
                setInitialBtnState()
                cBT.isEnabled = true
                bsIBT.isEnabled = true
            }
        }
    }
    /**
     * Removes the half-open range from start to end. An empty, reversed or negative range returns
     * input unchanged. Example: deleteChar(1, 4, "3mod2") gives "32".
     */
    private fun deleteChar(start: Int, end: Int, input: String): String {
        if (end > start && start >= 0 && end >= 0) {
            var output = input.substring(0, start) +
                    input.substring(end, input.length)
            return output
        }
        return input
    }
    /**
     * For "" the range starts at -1, so the input comes back unchanged.
     */
    private fun deleteLastChar(input: String): String
    {
        return deleteChar(input.length - 1, input.length, input)
    }
    /**
     * Strips trailing chars until the last one can end an expression: a digit, a suffix operator,
     * π or ")". Example: "3+(" loses "(" and then "+", becoming "3". An empty string stays empty.
     */
    private fun deleteLastInvalidChar(input: String): String {
        var count = 0
        for (i in (input.length - 1) downTo 0) {
            if (isDigit(getChar(i,input)) || isSufOperator(getChar(i,input))
                || getChar(i,input) == "π" || getChar(i,input) == ")") {
                break
            }
            count++
        }
        return deleteChar(input.length - count, input.length, input)
    }
    /**
     * Backspace on the main window. A selection is removed as a whole; otherwise chars to the left
     * of the cursor are removed. changePos is set to where the cursor must land once the watcher
     * re-parses the new text.
     */
    private fun deleteChar() {
        val cs0 = mainWinET.selectionStart
        val cs1 = mainWinET.selectionEnd
        val str = mainWinET.text.toString()
        var lenDel = 1
        var lenDelRight = 0

        // With no selection and the cursor at 0, nothing is removed, because nothing lies to its
        // left.
        if (cs1 != cs0) {
            changePos = cs0
            mainWinET.setText(deleteChar(cs0,cs1,str))
        }
        else if (cs0 != 0) {
            // With no selection, the count of chars to remove depends on the char left of the
            // cursor: "," removes it with the digit before it; inside or at the end of "mod" the
            // whole "mod" goes, so "m" also removes the "od" right of the cursor, "o" the two left
            // of it and the "d" right of it, and "d" all three left of it.
            when (getChar(cs0 - 1,str)) {
                "," -> lenDel = 2
                "m" -> lenDelRight = 2
                "o" -> { lenDel = 2; lenDelRight = 1 }
                "d" -> lenDel = 3
                else ->{
                // Removing an operator in the middle of the text also removes a "%" just before
                // it. Example: with the cursor after "+" in "5%+3", both "%+" go and "53" is left.
                if ((isOperator(getChar(cs0 - 1,str))) && cs1 != str.length) {
                    if (getChar(cs0 - 2,str) == "%") lenDel = 2
                }}
            }
            changePos = cs0 - lenDel
            mainWinET.setText(deleteChar(cs0 - lenDel,cs1 + lenDelRight,str))
        }
    }

    // operations

    private fun insertChar(s : String){
        // After equals, a digit or π replaces the result instead of extending it. The watcher is
        // detached so that clearing the text is not parsed as an edit.
        if (afterEqual && (isDigit(s) || s =="π")) {
            mainWinET.removeTextChangedListener(mainWinTW)
            mainWinET.setText("")
            mainWinET.addTextChangedListener(mainWinTW)
        }
        afterEqual = false
        val st: Int = mainWinET.selectionStart
        val en: Int = mainWinET.selectionEnd
        val orgStr = mainWinET.text.toString()
        // Replaces the selection. The selected range is removed first, so st still marks where the
        // new text goes.
        val aftStr = deleteChar(st, en, orgStr)

        val fStr: String = aftStr.substring(0, st);
        val lStr: String = aftStr.substring(st, aftStr.length);
        val str = "$fStr$s$lStr"

        // The watcher moves the cursor to changePos plus whatever length the re-parse added, so
        // the cursor ends up after the inserted text even when separators appear.
        changePos = st + s.length
        mainWinET.setText(str)
    }


    /**
     * Builds a DecimalFormat pattern with thousands grouping and exactly as many fraction digits
     * as the value's scale, so formatting neither drops nor pads decimals. Example: scale 2 gives
     * "###,##0.00", and 1234.50 prints as "1,234.50". A scale of 0 or less gives "###,##0".
     */
    private fun getDecimalPattern(value: BigDecimal): String {
        var dPattern = "###,##0"
        if (value.scale() > 0) {
            dPattern += "."
            for (i in 0 until  value.scale()) {
                dPattern += "0"
            }
        }
        return dPattern
    }


    /**
     * Rounds value to maxPrecision significant digits. If that leaves a negative scale, the number
     * is written as a mantissa ×10^exponent. Example: 123456789012345678901234 rounds with scale
     * -4, exp is 20 + 4 - 1 = 23, and the text becomes "1.234567890123456789×10^23". Small numbers
     * keep a positive scale and are printed in full.
     */
    private fun reformLongValue(value: BigDecimal): VALUE {
        val v : VALUE = VALUE()
        val dec = value.setScale(maxPrecision - value.precision() + value.scale(), RoundingMode.HALF_EVEN)
        v.dec = dec
        if (v.dec.scale() < 0) {
            val exp = maxPrecision - v.dec.scale() - 1
            // Outside ±maxE the value is dropped and LARGEVAL is set; initValue leaves dec at 0
            // and str empty.
            if ((exp > maxE) || (exp < -maxE )) {
                error = ERROR.LARGEVAL
                initValue(v)
                return v
            }
            val valStr: String
            // Divides by 10^exp so one digit stays before the point, then strips trailing zeros so
            // the mantissa shows only significant decimals.
            var dec2: BigDecimal = v.dec.divide(BigDecimal.valueOf(10L).pow(exp),  maxPrecision - 1, RoundingMode.HALF_EVEN)
            dec2 = dec2.stripTrailingZeros()

            val pattern1 = getDecimalPattern(dec2)
            val f1 = DecimalFormat(pattern1)
            valStr = f1.format(dec2)

            val  dPattern = getDecimalPattern(BigDecimal.valueOf(exp.toLong()))
            val f2 = DecimalFormat(dPattern)
            v.str = valStr + "×10^" + f2.format(BigDecimal.valueOf(exp.toLong()) )
        } else {
            val dPattern = getDecimalPattern(v.dec)
            val f = DecimalFormat(dPattern)
            v.str = f.format(v.dec)
        }
        return v
    }


    /**
     * Applies opr to equ's running result strictly in order of appearance. "" and "+" both add, so
     * the first operand is added to the initial 0. Example: "2+3×4" arrives here as 2, then +3,
     * then ×4, giving 20. An error sets the error field and leaves the result unchanged.
     */
    private fun getResult(equ: EQUATION, opr: String, value: BigDecimal) {
        when (opr) {
            "+", "" -> equ.result.dec = equ.result.dec.add(value)
            "-" -> equ.result.dec = equ.result.dec.subtract(value)
            "×" -> {
                // Kotlin's != calls BigDecimal.equals, which also compares scale. So this shortcut
                // to an exact 0 is taken for 0, but 0.0 goes through multiply instead.
                if ((equ.result.dec != BigDecimal.valueOf(0L)) && (value != BigDecimal.valueOf(0L))) {
                    equ.result.dec = equ.result.dec.multiply(value)
                }else {
                    equ.result.dec = BigDecimal.valueOf(0L)
                }
            }
            "÷" -> {
                // compareTo ignores scale, so 0.0 is caught here as well as 0. The quotient keeps
                // maxPrecision - 1 decimals: 1÷3 gives 0.3333333333333333333 with 19 threes, while
                // exact quotients lose their trailing zeros.
                if (value.compareTo(BigDecimal.valueOf(0L)) == 0) {
                    error = ERROR.DIVIDE0
                } else {
                    equ.result.dec = equ.result.dec.divide(value, maxPrecision - 1, RoundingMode.HALF_EVEN)
                    equ.result.dec = equ.result.dec.stripTrailingZeros()
                }
            }
            "m" -> {
                if (value.compareTo(BigDecimal.valueOf(0L)) == 0) {
                    error = ERROR.DIVIDE0
                } else {
                    // The remainder keeps the sign of the dividend: -7 mod 3 gives -1.
                    equ.result.dec = equ.result.dec.remainder(value)
                }
            }
            "^" -> {
                // precision minus scale counts the integer digits of the base, so this product
                // estimates the number of decimal digits in the power. Example: 10^400 gives 2 ×
                // 400 = 800 > 308 and is refused, while 9^300 gives 300 and is passed on to
                // Double.
                if ((equ.result.dec.precision() - equ.result.dec.scale()) * value.toDouble() > 308.0) {
                    error = ERROR.LARGEVAL
                } else {
                    // The power is taken in Double, so the result carries at most the digits
                    // Double.toString prints. BigDecimal also parses the exponent form, such as
                    // "1.0E20".
                    var tstr = equ.result.dec.toDouble().pow(value.toDouble()).toString()
                    // A negative base to a fractional power has no Double value (NaN), and a zero
                    // or small base to a negative power can still overflow to Infinity.
                    when {
                        tstr == "NaN" -> error = ERROR.SQRTN
                        tstr.endsWith("Infinity") -> error = ERROR.LARGEVAL
                        else -> equ.result.dec = BigDecimal(tstr)
                    }
                }
            }
        }
        // The text is rebuilt. Results with more than maxPrecision significant or integer digits
        // go through reformLongValue; all others go through setValue, which formats dec because
        // str is empty.
        equ.result.str = ""
        if (equ.result.dec.precision() > maxPrecision || equ.result.dec.precision() - equ.result.dec.scale() > maxPrecision) {
            equ.result = reformLongValue(equ.result.dec)
        }else {
            setValue(equ.result)
        }
        // A bare operand (opr "") yields a result but does not by itself make that result worth
        // showing.
        if (opr != "") {
            showResult = true
        }
    }


    /**
     * Turns value% into a factor for the pending operator and multiplies the running result by it.
     * With result 200: "+10%" gives ×1.1 = 220, "-10%" ×0.9 = 180, "×10%" ×0.1 = 20 and "÷10%" ×10
     * = 2000. With no pending operator, the percentage itself (negated when minus is set) is
     * added, so "50%" alone gives 0.5. For other operators the factor stays 1.
     */
    private fun getPerResult(equ: EQUATION, opr: String, value: BigDecimal, minus: Boolean = false) {
        var res : BigDecimal =  BigDecimal.valueOf(1L)
        val valOfPer = value.divide(BigDecimal.valueOf(100),maxPrecision - 1, RoundingMode.HALF_EVEN)
        when(opr) {
            "" -> res = res.multiply(valOfPer)
            "+" -> res = res.add(valOfPer)
            "-" -> res = res.subtract(valOfPer)
            "×" ->res = res.multiply(valOfPer)
            "÷" -> {
                if (valOfPer.compareTo(BigDecimal.valueOf(0L)) == 0) {
                    error = ERROR.DIVIDE0
                }else {
                    res = res.divide(valOfPer,  maxPrecision - 1, RoundingMode.HALF_EVEN)
                }
            }
        }
        if (opr == "") {
            if (minus) {
                res = res.multiply(BigDecimal.valueOf(-1L))
            }
            getResult(equ, "", res)
            showResult = true
        } else {
            getResult(equ, "×", res)
        }
    }


    /**
     * Multiplies down to 2 from the integer part of value.dec, so 0! and 1! give 1 and 5! gives
     * 120. Callers pass only integers from 0 to maxFact. The product, negated when minus is set,
     * is then applied with opr like any other operand.
     */
    private fun getFactResult(equ: EQUATION, opr: String, value: VALUE, minus: Boolean = false) {
        var res: BigDecimal =  BigDecimal.valueOf(1)
        for (i in value.dec.toInt() downTo 2 ) {
            res = res.multiply(BigDecimal.valueOf(i.toLong()))
        }
        if (minus) {
            res = res.multiply(BigDecimal.valueOf(-1))
        }
        getResult(equ, opr, res)
    }

    /**
     * Computes preValue × √value and applies it with opr, the operator pending before the √.
     * Example: "1+2√9" arrives with preValue 2, opr "+" and value 9, giving 1 + 6 = 7. The root is
     * taken in Double. A negative radicand sets SQRTN without touching the result.
     */
    private fun getRootResult(equ: EQUATION, preValue: BigDecimal, opr: String, value: BigDecimal) {
        if (value < BigDecimal.valueOf(0)) {
            error = ERROR.SQRTN
            return
        }
        val sqrt = sqrt(value.toDouble())
        // A radicand beyond the Double range has an infinite root, which is flagged as too large.
        if (sqrt.isInfinite()) {
            error = ERROR.LARGEVAL
            return
        }
        val result = preValue.multiply(BigDecimal(sqrt.toString()))
        showResult = true
        getResult(equ, opr, result)
    }

    private fun initValue(value: VALUE) {
        value.dec = BigDecimal.valueOf(0L)
        value.str = ""
        value.isFrac = false
    }


    private fun initEquation(equ: EQUATION) {
        initValue(equ.result)
        equ.str = ""
    }


    /**
     * True only for strings of digits, with a "-" allowed in first place and a "." allowed only
     * right after a digit. "3.", "-12" and "-" pass; "1,000", "π" and "" fail.
     */
    private fun isDigitOnlyText(sStr: String): Boolean {
        if (sStr == "") {
            return false
        }
        var dChar = ""
        for (i in  sStr.indices) {
            val c = getChar(i, sStr)
            if (!isDigit(c) && !(i == 0 && c=="-") && !(isDigit(dChar) && c==".") ) {
                return false
            }
            dChar = c
        }
        return true
    }


    /**
     * Normalizes value. When str is plain digits, dec is parsed from it; otherwise dec is kept and
     * only re-formatted. With eov, trailing zeros are stripped, so "1.50" shows as "1.5"; with eov
     * false the zeros typed so far stay. A lone "-" is left alone, and π or -π set dec to pi
     * without touching str.
     */
    private fun setValue(value: VALUE, eov: Boolean =true ){
        if (value.str =="-") {
            return
        }

        val minus = getChar(0,value.str) =="-"

        if (value.str == "π") {
            value.dec = pi
            showResult = true
            return
        }
        if (value.str == "-π") {
            value.dec = pi.negate()
            showResult = true
            return
        }
        if (isDigitOnlyText(value.str)) {
            value.dec = BigDecimal(value.str)
        }

        if (eov) {
            value.dec = value.dec.stripTrailingZeros()
        }
        var f = DecimalFormat(getDecimalPattern(value.dec))
        value.str = f.format(value.dec)
        // Keeps the minus of a zero ("-0", "-0.0") visible while a negative number is still being typed.
        if (minus && value.dec.compareTo(BigDecimal.valueOf(0L)) == 0) {
            value.str = "-" + value.str
        }
        // A point typed with no digits after it stays visible. "3." parses to 3 with scale 0,
        // formats as "3", and then gets its "." back.
        if (value.isFrac && value.dec.scale() == 0) {
            value.str += "."
        }
    }


    /**
     * Feeds one operand into equ: formats it, appends it to equ.str when showVal is set, and
     * applies opr. Example of the power case: in "2+3^2", lastResult is 2 and lastValStr is "3",
     * so 3^2 = 9 is computed first, and 2 + 9 = 11 replaces the 5 that "2+3" had produced.
     */
    private fun calculate(value: VALUE, equ: EQUATION ,opr: String, lastValStr: String = "",
                          lastResult: BigDecimal = BigDecimal.valueOf(0L),
                          lastOpr: String = "", preVal: BigDecimal = BigDecimal.valueOf(0),
                          showVal: Boolean = true, eov: Boolean = true) {
        setValue(value,eov)
        if (showVal) {
            equ.str += value.str
        }
        if (opr == "^" && lastOpr != "") { // power binds tighter than the pending operator
            var tempVal = EQUATION()
            tempVal.result.str = lastValStr
            setValue(tempVal.result)
            getResult(tempVal, "^", value.dec)
            equ.result.dec = lastResult
            getResult(equ, lastOpr, tempVal.result.dec)
        }else if (opr == "√") { // sqrt operator
            // getRootResult applies lastOpr, the operator before the √, to preVal × √value.
            getRootResult(equ, preVal, lastOpr, value.dec)
        }else{
            getResult(equ, opr, value.dec)
        }
    }

    // Apply the result of a child equation (a bracket) to equ
    private fun calculateE(child: EQUATION, minus: Boolean, equ: EQUATION, opr: String, lastValStr: String,
                           lastResult: BigDecimal, lastOpr: String, preVal: BigDecimal) {
        // Empty bracket
        if (getChar(child.str.length - 1, child.str) == "(")
            return

        // A minus in front of a bracket, as in "-(2+3)", is applied to the child's result before
        // it is combined.
        if (minus)
            child.result.dec = child.result.dec * BigDecimal.valueOf(-1)

        if (opr == "^" && lastOpr != "") {
            // The power binds to the last value first, then the pending operator is applied
            val equation = EQUATION()
            equation.result.str = lastValStr
            setValue(equation.result)
            getResult(equation, "^", child.result.dec)
            equ.result.dec = lastResult
            getResult(equ, lastOpr, equation.result.dec)
        } else if (opr == "√") {
            getRootResult(equ, preVal, lastOpr, child.result.dec)
        } else {
            getResult(equ, opr, child.result.dec)
        }
    }

    /**
     * Counts "(" minus ")" to the left of pos to give the bracket depth there. At the end of the
     * text it returns the field level left by the last parse instead. Example: getLevel(3,
     * "(1+(2") is 1.
     */
    private fun getLevel(pos: Int, str: String): Int {
        if (pos == str.length)
            return level

        var lev = 0
        for (idx in 0 until pos) {
            when (getChar(idx, str)) {
                "(" -> lev++
                ")" -> lev--
            }
        }
        return lev
    }

    /**
     * The bracket key closes a bracket only when one is open and the char before the cursor can
     * end an operand. Example: "(3+4" gives ")", while "(3+" and "3+4" give "(".
     */
    private fun enableRightBracket(last: String, lev: Int = level): Boolean {
        return lev > 0 &&       // Has Unclosed left bracket
                (isDigit(last) ||        // sufOp or digit
                isSufOperator(last) ||
                last == ")" ||
                last == "," ||
                last == "." ||
                last == "π")
    }

    private fun setBracketChar(last: String, lev: Int) {
        braChar = if (enableRightBracket(last, lev))
            ")"
        else
            "("
    }

    // Remove a leading bracket and its closing counterpart
    private fun removeOutsideBrackets(str: String): String {
        // count becomes 1 only when str starts with "("; the first "(" found at a later index ends
        // the loop. The first and last chars are then cut off and the rest is re-parsed, so
        // "(2+3)" becomes "2+3".
        var count = 0
        for (idx in 0 until str.length) {
            if (getChar(idx, str) == "(") {
                if (idx != 0 || idx != count)
                    break
                count++
            }
        }
        return if (count != 0)
            parseEquation(getChar(count, str, str.length - count * 2)).str
        else
            str
    }

    private fun processRemainingValue(value: VALUE, equ: EQUATION, lastOpr: String) {
        if (value.str != "") {
            setValue(value, false)
            equ.str += value.str
            getResult(equ, lastOpr, value.dec)
        }
    }

    /**
     * Parses sEqu in one left-to-right pass into an EQUATION holding a normalized display string
     * and a running result. Operators apply in order of appearance, except ^ and √, which rely on
     * the snapshot kept in tempBD, preValue and prePreOpt. Text inside brackets is collected into
     * childEqu and parsed recursively when its bracket closes; offset gives the child's start in
     * the full text, so changePos can be matched at any depth. A missing "×" is inserted between
     * adjacent operands.
     */
    private fun parseEquation(sEqu: String, offset: Int = 0): EQUATION {
        val equ = EQUATION(offset = offset)     // result EQUATION
        if (sEqu == "") return equ
        // It may be passed into calculate method
        val value = VALUE()
        // The value before the √ operator
        var preVal = BigDecimal.valueOf(0)
        // A temp BigDecimal to store result of a equation
        var tempBD = BigDecimal.valueOf(0)
        // A temp EQUATION to gather brackets
        var childEqu = EQUATION()

        val equLen = sEqu.length    // Size of the string
        var lastChar = ""       // Last char in the string
        var lastOpt = ""        // Operator used last time
        // preValue and tempBD hold the operand and the running result from just before the last
        // operator was applied, and prePreOpt holds the operator before lastOpt. calculate and
        // calculateE use them to redo that step for ^.
        var preValue = ""
        var prePreOpt = ""

        // hasBrackets counts the "(" seen and hasUnclosedBrackets counts the ")" accepted. While
        // the first is greater than the second, the pass is inside a bracket and chars go to
        // childEqu.
        var hasUnclosedBrackets = 0
        var hasBrackets = 0

        // The char before the last suffix operator
        var sufOptForComma = ""

        // Whether the child brackets has minus sign
        var hasChildMinus = false
        // Set when a ")" is typed right before an existing one, so that the following ")" is
        // skipped and the new one takes its place. Example: typing ")" into "(3+4|)" gives
        // "(3+4))", which re-parses to "(3+4)".
        var needChange = false
        // Once this is cleared, the bracket chars of a closed child are left out of equ.str.
        var isVisibleChildBrackets = true
        // Number of digits after the decimal point
        var numberOfFraction = 0

        var idx = 0
        while (idx < equLen) {
            var isNormalOperation = true
            val pos = idx + 1
            var mch = getChar(idx, sEqu)
            val prevChar = lastChar

            // Whether a ")" here would close a bracket, judged from the previous char and the
            // top-level depth.
            val hasLeftBracket = enableRightBracket(lastChar, level)

            // A point that ends a number is dropped once the next char is not a digit, unless that
            // point was the char just typed. So "3.+" becomes "3+", but typing "." into "3|+"
            // keeps "3.+".
            if (lastChar == "." && hasBrackets == hasUnclosedBrackets &&
                equ.offset + idx != changePos &&    // not .2÷
                !isDigit(mch)
            ) {
                value.str = deleteLastChar(value.str)
                value.isFrac = false
            }

            if (mch != "(" && mch != ")") {   // mch is not bracket

                if (hasBrackets <= hasUnclosedBrackets) {    // No brackets
                    if (mch == "o" || mch == "d") {     // rest of "mod"
                        idx = pos
                        continue
                    }

                    if (isDigit(mch) || mch == "π") {    // digit
                        // A digit right after a suffix operator gets an implied "×" when the char
                        // before that operator was a digit or ",". "5!3" becomes "5!×3" and "5%3"
                        // becomes "5%×3".
                        if (isSufOperator(lastChar) &&
                            (isDigit(sufOptForComma) || sufOptForComma == ",")
                        ) {
                            equ.str += "×"
                            lastOpt = "×"
                        } else if (lastChar == ")") {
                            calculateE(
                                childEqu, hasChildMinus, equ, lastOpt, preValue,
                                tempBD, prePreOpt, preVal
                            )
                            initEquation(childEqu)

                            equ.str += "×"
                            lastOpt = "×"

                            hasChildMinus = false
                        } else if (lastChar == "π" || (isDigit(lastChar) && mch == "π")) {
                            calculate(
                                value, equ, lastOpt, preValue, tempBD,
                                prePreOpt, preVal, true
                            )
                            initValue(value)

                            equ.str += "×"
                            lastOpt = "×"
                        }

                        // A π straight after a point is not added to the operand.
                        if (mch != "π" || lastChar != ".")
                            value.str += mch

                        if (value.isFrac)
                            numberOfFraction++

                        lastChar = mch
                    } else if (isOperator(mch, sEqu, idx)) {
                        when (mch) {
                            "*" -> mch = "×"
                            "/" -> mch = "÷"
                        }

                        if (equ.str == "" && mch == "-" && value.str == "") {
                            // Minus sign of the first number
                            value.str += "-"
                        } else if (value.str != "-") {
                            // true if the new operator is not appended
                            var keepLastOpt = false

                            if (isOperator(lastChar, sEqu, idx - 3) && value.str == "") {
                                // Two operators in a row: the new one replaces the last one
                                if (changePos == equ.offset + idx) {
                                    keepLastOpt = true
                                } else if (lastChar == "m") {
                                    // A preceding "mod" takes three chars out of equ.str.
                                    equ.str = deleteChar(equ.str.length - 3, equ.str.length, equ.str)
                                } else {
                                    equ.str = deleteLastChar(equ.str)
                                }
                            } else {
                                // An operator right after "√" cancels the root. The "√" is
                                // removed, its multiplier becomes the operand again and the
                                // operator before it is restored, so "2√+" becomes "2+". The
                                // operand is applied without being shown again, because equ.str
                                // already holds it.
                                if (lastChar == "√") {
                                    equ.str = deleteLastChar(equ.str)
                                    value.str = preVal.toString()

                                    lastOpt = prePreOpt
                                    isNormalOperation = false
                                }

                                // dec and str are captured before this operator's step, so tempBD
                                // and preValue keep the state that a later ^ or √ must return to.
                                val dec = equ.result.dec
                                val str = value.str
                                if (value.str != "") {
                                    calculate(
                                        value, equ, lastOpt, preValue, tempBD, prePreOpt, preVal,
                                        isNormalOperation
                                    )
                                    initValue(value)
                                } else if (lastChar == ")") {
                                    calculateE(
                                        childEqu, hasChildMinus, equ, lastOpt, preValue,
                                        tempBD, prePreOpt, preVal
                                    )
                                    initEquation(childEqu)
                                    hasChildMinus = false
                                }
                                // hasOpt marks that the equation contains an operator; a child
                                // with neither an operator nor a sign loses its brackets.
                                equ.hasOpt = true
                                tempBD = dec
                                preValue = str
                            }

                            // An operator with nothing before it, such as a leading "+", is not
                            // appended, and neither is one that follows a lone "-" sign.
                            if (!keepLastOpt && equ.str != "" && value.str != "-") {
                                equ.str += if (mch == "m") "mod" else mch
                                prePreOpt = lastOpt
                                lastOpt = mch
                            }
                        }
                        lastChar = mch
                    } else if (mch == ".") {    // decimal point
                        // A point after ")" starts a new factor: the bracket is applied and "×" is
                        // inserted before the point.
                        if (lastChar == ")") {
                            calculateE(
                                childEqu, hasChildMinus, equ, lastOpt, preValue,
                                tempBD, prePreOpt, preVal
                            )
                            initEquation(childEqu)

                            equ.str += "×"
                            lastOpt = "×"

                            hasChildMinus = false
                        }

                        // The first point marks the operand as a fraction and restarts the count
                        // of fraction digits.
                        if (!value.isFrac) {
                            value.str += "."
                            value.isFrac = true
                            numberOfFraction = 0
                        } else {
                            // Move the decimal point to the change position
                            if (numberOfFraction > 0 &&
                                equ.offset + idx == changePos - 1
                            ) {
                                // dotPos is just past the old point. Example: typing "." at the
                                // end of "1.25" removes the old point and appends the new one,
                                // giving "125.". A second point typed anywhere else is ignored.
                                val dotPos = value.str.length - numberOfFraction
                                value.str = deleteChar(dotPos - 1, dotPos, value.str)
                                value.str += mch
                            }
                        }

                        lastChar = mch
                    } else {
                        when (mch) {
                            "%" -> {    // Percentage
                                // Unary
                                if (lastChar != "%") {     // not % at last
                                    if (value.str != "") { // 14%
                                        setValue(value)
                                        equ.str += "${value.str}%"

                                        // lastValueStr keeps the percent only when it ends the
                                        // text, so that a repeated equals applies it again.
                                        if (idx == sEqu.length - 1)
                                            lastValueStr = "${value.str}%"

                                        getPerResult(equ, lastOpt, value.dec)
                                        initValue(value)

                                        showResult = true
                                        equ.hasOpt = true
                                    } else if (lastChar == ")") {  // (8+13)%
                                        equ.str += "%"

                                        if (idx == sEqu.length - 1)
                                            lastValueStr = "${childEqu.result.str}%"

                                        getPerResult(equ, lastOpt, childEqu.result.dec, hasChildMinus)
                                        initEquation(childEqu)

                                        showResult = true
                                        equ.hasOpt = true
                                        hasChildMinus = false
                                    }
                                }
                                lastChar = mch
                            }

                            "!" -> {    // Factorial
                                // Unary
                                if (lastChar != "!") {
                                    if (value.str != "") {
                                        val vTemp = value.str
                                        setValue(value)
                                        // Only non-negative integers up to maxFact
                                        if (value.dec.scale() <= 0 &&
                                            value.dec >= BigDecimal.valueOf(0) &&
                                            value.dec <= maxFact
                                        ) {
                                            equ.str += "${value.str}!"

                                            if (idx == sEqu.length - 1)
                                                lastValueStr = "${value.str}!"

                                            getFactResult(equ, lastOpt, value)
                                            initValue(value)

                                            showResult = true
                                            equ.hasOpt = true
                                        } else {
                                            // An operand outside that range keeps its text, and
                                            // the "!" is left out of equ.str.
                                            value.str = vTemp
                                        }
                                    } else if (lastChar == ")" &&     // (3+8)!
                                        childEqu.result.dec.scale() <= 0 &&
                                        childEqu.result.dec >= BigDecimal.valueOf(0) &&
                                        childEqu.result.dec <= maxFact
                                    ) {
                                        equ.str += "!"

                                        if (idx == sEqu.length - 1)
                                            lastValueStr = "${childEqu.result.str}!"

                                        getFactResult(equ, lastOpt, childEqu.result, hasChildMinus)
                                        initEquation(childEqu)

                                        showResult = true
                                        equ.hasOpt = true
                                        hasChildMinus = false
                                    }
                                }
                                lastChar = mch
                            }

                            "√" -> {    // square root
                                // A repeated "√" is ignored. The multiplier in front of the root
                                // goes into preVal: the result of a closed bracket, the typed
                                // number, -1 for a lone "-", or 1 when nothing precedes the root.
                                if (lastChar != "√") {
                                    if (lastChar == ")") {
                                        equ.str += "√"

                                        if (idx == sEqu.length - 1)
                                            lastValueStr = "${childEqu.result.str}√"

                                        preVal = childEqu.result.dec

                                        if (hasChildMinus)
                                            preVal *= BigDecimal.valueOf(-1)

                                        initEquation(childEqu)
                                    } else {
                                        if (value.str != "") {
                                            setValue(value)

                                            equ.str += "${value.str}√"

                                            if (idx == sEqu.length - 1)
                                                lastValueStr = "${value.str}√"

                                            preVal = if (value.str == "-") {
                                                BigDecimal.valueOf(-1)
                                            } else {
                                                value.dec
                                            }
                                        } else {
                                            equ.str += "√"

                                            if (idx == sEqu.length - 1)
                                                lastValueStr = "√"
                                            preVal = BigDecimal.valueOf(1)
                                        }
                                        initValue(value)
                                    }

                                    // prePreOpt saves the operator before the root, so the root's
                                    // product is later applied with that operator.
                                    prePreOpt = lastOpt
                                    lastOpt = "√"
                                }
                                lastChar = mch
                            }

                            else -> {
                                // Grouping commas are skipped, because setValue adds them again; a
                                // "," right after a suffix operator or ")" still gets a "×".
                                if (mch == "," && (isSufOperator(lastChar) || lastChar == ")")) {
                                    equ.str += "×"
                                    lastOpt = "×"
                                }
                                lastChar = mch
                            }
                        }
                    }
                } else {    // has brackets, may be child-equation
                    // Inside a bracket, every non-bracket char is only collected; it is parsed
                    // when the bracket closes.
                    childEqu.str += mch
                    lastChar = mch
                }
            } else if (hasLeftBracket) {    // a right bracket closes the child-equation
                hasUnclosedBrackets++

                if (hasUnclosedBrackets == hasBrackets) {
                    // The child is parsed on its own with its offset, and its normalized text
                    // replaces the raw text collected so far.
                    childEqu = parseEquation(childEqu.str, childEqu.offset)

                    if (!childEqu.hasOpt && !hasChildMinus)
                        isVisibleChildBrackets = false

                    // A point that ends the child's last number is dropped from the child's text.
                    if (lastChar == ".") {
                        childEqu.str = deleteLastChar(childEqu.str)
                    }

                    if (!isVisibleChildBrackets)
                        equ.str = deleteLastChar(equ.str)
                    equ.str += childEqu.str
                    if (isVisibleChildBrackets)
                        equ.str += ")"
                } else
                    childEqu.str += ")"

                // Only the outermost parse tracks level; child parses always have a positive
                // offset and leave it alone.
                if (equ.offset == 0)
                    level--

                // The next ")" at the change position is skipped
                if (equ.offset == 0 && pos == changePos) {
                    needChange = true
                }
                lastChar = ")"
            } else if (mch == ")" && needChange) {
                needChange = false
                lastChar = mch
            } else {      // a left bracket
                // A "(" inside an open bracket belongs to the child and is simply collected.
                if (hasBrackets > hasUnclosedBrackets) {
                    childEqu.str += mch
                } else {
                    // -(-6)×-8
                    if (lastChar == "-" && equ.str == "") {
                        // A leading "-" before "(" stays in equ.str and becomes hasChildMinus,
                        // which is applied to the child's result.
                        equ.str += "-"
                        initValue(value)

                        hasChildMinus = true
                    } else if (!isDigit(lastChar) &&
                        lastChar != "," &&
                        lastChar != "." &&
                        lastChar != "π"
                    ) {
                        // Adjacent brackets multiply: the closed bracket is applied and "×" is
                        // inserted, so "(2)(3)" gives 6.
                        if (lastChar == ")") {
                            calculateE(
                                childEqu, hasChildMinus, equ, lastOpt, preValue,
                                tempBD, prePreOpt, preVal
                            )
                            initEquation(childEqu)

                            equ.str += "×"
                            lastOpt = "×"

                            hasChildMinus = false
                        } else if (isSufOperator(lastChar)) {
                            equ.str += "×"
                            lastOpt = "×"
                        }
                    } else {
                        // 6(8) -> 6×(8)
                        if (value.str != "") {
                            calculate(
                                value, equ, lastOpt, preValue, tempBD, prePreOpt, preVal,
                                eov = false
                            )
                            initValue(value)
                        }

                        equ.str += "×"
                        lastOpt = "×"
                    }

                    equ.str += "("
                    // The child's offset is where its content starts in the full text, so a child
                    // char at index i sits at offset + i.
                    childEqu.offset = equ.offset + equ.str.length
                }

                if (equ.offset == 0)
                    level++

                hasBrackets++
                lastChar = mch
            }

            // sufOptForComma keeps the char before the latest suffix operator for the implied-"×"
            // rule on digits.
            if (isSufOperator(lastChar))
                sufOptForComma = prevChar

            idx = pos
        }

        // A bracket still open at the end is parsed from what was collected, so the result still
        // includes it.
        if (childEqu.str != "") {
            // (8+2.6
            if (hasBrackets > hasUnclosedBrackets) {
                childEqu = parseEquation(childEqu.str, childEqu.offset)
                equ.str += childEqu.str
            }
            // +(-8+2m*8)
            if (childEqu.str != "") {
                calculateE(
                    childEqu, hasChildMinus, equ, lastOpt, preValue, tempBD, prePreOpt,
                    preVal
                )
            }
        }
        // The last operand is applied with eov false, so trailing zeros as typed, such as "1.50",
        // stay in the text.
        if (value.str != "") {
            calculate(value, equ, lastOpt, preValue, tempBD, prePreOpt, preVal, eov = false)
        }

        // Records the final operand and operator for a repeated equals; a closed bracket takes
        // precedence over a plain number.
        if (childEqu.result.str != "") {
            lastValueStr = childEqu.result.str
            lastOperator = lastOpt
            lastChildEquStr = childEqu.str
        } else if (value.str != "") {
            lastValueStr = value.str
            lastOperator = lastOpt
        }

        return equ
    }

    /**
     * Shows equStr in the sub window only while a result is flagged and no error was raised;
     * otherwise the sub window is cleared.
     */
    private fun showResult(equStr: String) {
        if (error != ERROR.NONE) showResult = false

        if (showResult) {
            subWinTV.text = equStr
        } else {
            subWinTV.text = ""
        }
    }


    /**
     * Clamps pos into the range 0 to length, so setSelection never gets an index outside the text.
     */
    private fun checkPosAvailability(str: String, pos: Int): Int {
        var p = pos
        p = if (p<0) 0 else p
        p = if (p>str.length) str.length else p

        return p
    }

    /**
     * Fills the buttons newest first: hist0BT shows the last element of histories. Buttons beyond
     * the number of entries become INVISIBLE and keep their space.
     */
    private fun setHistoryBtns() {
        var len = if (histories.size < maxNumHistories) histories.size else maxNumHistories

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

        while (len < maxNumHistories) {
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
     * Inserts a history entry wrapped in brackets so it acts as one operand: entry "2+3" goes in
     * as "(2+3)". idx counts back from the newest entry. When there is no entry at idx, only "("
     * is inserted.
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
        // Reads on the IO dispatcher, then fills the buttons on the main thread.
        CoroutineScope(Dispatchers.IO).launch {

            val histDao = db.historyDao()

            // getAll lists the newest first; histories is kept oldest first.
            val stored = histDao.getAll().asReversed()

            withContext(Dispatchers.Main) {
                histories = stored
                setHistoryBtns()
            }
        }
    }

    /**
     * All five extra buttons receive the same LayoutParams object with weight w, and backspace
     * gets 1 - w/5. At w = 1 that is 0.8, the same weight setOprExt sets without animation.
     */
    private fun animateExtBtns(anim: ValueAnimator) {
        val w = anim.animatedValue as Float

        var piPM = piBT.layoutParams as LinearLayout.LayoutParams
        piPM.weight = w
        piBT.layoutParams = piPM

        squareBT.layoutParams = piPM
        rootBT.layoutParams = piPM
        factBT.layoutParams = piPM
        modBT.layoutParams = piPM

        piPM = bsIBT.layoutParams as LinearLayout.LayoutParams
        piPM.weight = 1 - w/5
        bsIBT.layoutParams = piPM

    }

    /**
     * The panel and its spacer always add up to 5.5, so the rest of the column keeps its size
     * while the panel grows or shrinks.
     */
    private fun animateHistBtns(anim: ValueAnimator) {
        val v = anim.animatedValue as Float

        val pm = histLL.layoutParams as LinearLayout.LayoutParams
        pm.weight = v
        histLL.layoutParams = pm

        val pm2 = spaceHistTV.layoutParams as LinearLayout.LayoutParams
        pm2.weight = 5.5f - v
        spaceHistTV.layoutParams = pm2
    }

    /**
     * v runs from 0 to 0.47 for the edit-result row, and the menu row grows with it from 0.47 to
     * 0.52.
     */
    private fun animateEditResultBtns(anim: ValueAnimator) {
        val v = anim.animatedValue as Float

        val pm = editResultLL.layoutParams as LinearLayout.LayoutParams
        pm.weight = v
        editResultLL.layoutParams = pm

        val pm2 = menuBtnsLL.layoutParams as LinearLayout.LayoutParams
        pm2.weight = 0.47f + v * 0.10638298f
        menuBtnsLL.layoutParams = pm2
    }

    /**
     * The ad slot and its spacer share adsWidthWeight; at w = 0.5 with a weight of 2.8, each gets
     * 1.4.
     */
    private fun animateAds(anim: ValueAnimator) {
        val w = anim.animatedValue as Float

        val pm = adsLL.layoutParams as LinearLayout.LayoutParams
        pm.weight = adsWidthWeight * w
        adsLL.layoutParams = pm

        val pm2 = spaceTV.layoutParams as LinearLayout.LayoutParams
        pm2.weight = adsWidthWeight * (1 - w)
        spaceTV.layoutParams = pm2
    }

    /**
     * The camera panel and the spacer above it always add up to 6.
     */
    private fun animateCamInput(anim: ValueAnimator) {
        val w = anim.animatedValue as Float

        val pm = camInputMainLL.layoutParams as LinearLayout.LayoutParams
        pm.weight = w
        camInputMainLL.layoutParams = pm

        val pm2 = camInputUpSpaceLL.layoutParams as LinearLayout.LayoutParams
        pm2.weight = 6f - w
        camInputUpSpaceLL.layoutParams = pm2
    }

    /**
     * Starts a native ad load for the center slot. The reloading flag blocks reloadCenterAds until
     * onCenterAdLoaded clears it after the loader has finished.
     */
    private fun loadCenterAds() {
        centerAdReloading = true
        // Loading Center Ad
        centerAdLoader = AdLoader.Builder(ctx, "ca-app-pub-0000000000000000/0000000000")
            .forNativeAd { ad ->
                onCenterAdLoaded(this, ad)
            }
            .withAdListener(LoadCenterAdsListener())
            .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT).build())
            .build()


        centerAdLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * The hide animation's end listener makes adsLL INVISIBLE, while the template's ad is
     * destroyed right away.
     */
    private fun destroyCenterAds() {
        adsHideAnim.start()
        root.findViewById<TemplateView>(R.id.my_template).destroyNativeAd()
    }

    /**
     * Reloads at most once per minute: an edit 30 s after the last load does nothing, while one
     * after 61 s destroys the ad and loads a new one. force skips the time check but not the check
     * for a load in flight.
     */
    private fun reloadCenterAds(force: Boolean = false) {
        if (centerAdReloading) return
        if (System.currentTimeMillis() >= lastAdUpdateTime + 60000 || force) {
            destroyCenterAds()
            loadCenterAds()
        }
    }

    /**
     * As alpha goes from 0 to 1, hist0BT grows and histCTV shrinks (they share weight 1), and the
     * spacers to the right of and below the overlay widen to weights 5 and 24. When the animation
     * ends, the overlay fades out.
     */
    private fun animateAddHist(anim : ValueAnimator) {
        val alpha = anim.animatedValue as Float
        hist0BT.layoutParams = (hist0BT.layoutParams as LinearLayout.LayoutParams).apply {
            weight = alpha
        }
        histCTV.layoutParams = (histCTV.layoutParams as LinearLayout.LayoutParams).apply {
            weight = 1 - alpha
        }
        mainWinOverLL.visibility = View.VISIBLE
        spaceRightMainWinLL.layoutParams = (spaceRightMainWinLL.layoutParams as LinearLayout.LayoutParams).apply {
            weight = alpha*5f
        }
        spaceBottomMainWinLL.layoutParams = (spaceBottomMainWinLL.layoutParams as LinearLayout.LayoutParams).apply {
            weight = alpha*24f
        }
    }

    /**
     * apply stores the value asynchronously. pref must already have been set by onCreateView.
     */
    private fun saveOprExt(it: Boolean) {
        val pEdit = pref!!.edit()
        pEdit.putBoolean("oprExt", it)
        pEdit.apply()
    }

    private fun saveHistShow(it: Boolean) {
        val pEdit = pref!!.edit()
        pEdit.putBoolean("histShow", it)
        pEdit.apply()
    }

    private fun saveDarkMode(it: Boolean) {
        val pEdit = pref!!.edit()
        pEdit.putBoolean("darkMode", it)
        pEdit.apply()
    }

    /**
     * Shows or hides the extra operator row. dis applies the end weights at once, as at startup,
     * instead of animating. When showing, the buttons become visible before the grow animation;
     * when hiding, they stay visible until extHideAnim ends.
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

    /**
     * Showing always animates; dis only affects hiding, where it sets the end weights 0 and 5.5 at
     * once. histIBT being GONE marks the panel as shown, which onEqualClick checks.
     */
    private fun setHistShow(it: Boolean, dis: Boolean = false) {
        if (it) {
            histIBT.visibility = View.GONE
            iHistIBT.visibility = View.VISIBLE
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
    /**
     * Asks for the camera permission only when it is not yet granted; the answer arrives in
     * onRequestPermissionsResult under request code 99.
     */
    private fun requestCamPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 99)
        }
    }

    /**
     * Starts recognition on a preview that is already running. The state icon blinks in 300 ms
     * steps until pauseCamera clears the animation.
     */
    private fun resumeCamera() {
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
         * Picks the ratio that matches the current ad-slot width (2.8 means the extra row is
         * hidden). The slot is shown and the reloading flag cleared only once the loader reports
         * that it is no longer loading.
         */
        private fun onCenterAdLoaded(it: HomeFragment, ad: NativeAd) {
            val template = it.root.findViewById<TemplateView>(R.id.my_template)
            if (it.adsWidthWeight == 2.8f)
                template.setNativeAd(ad, it.centerAdRatio, 0f, 0)
            else
                template.setNativeAd(ad, it.centerAdRatioExt, 0f, 0)
            if (!it.centerAdLoader.isLoading) {
                it.lastAdUpdateTime = System.currentTimeMillis()
                it.adsLL.visibility = View.VISIBLE
                it.adsShowAnim.start()
                it.centerAdReloading = false
            }
        }

        /**
         * Keys used in the "cam" preferences file.
         */
        const val PREF_CAM_CREDIT_FREE: String = "creditFree"
        const val PREF_CAM_CREDIT_CHARGED: String = "creditCharged"
        const val PREF_CAM_LAST_DATE: String = "lastDate"
        /**
         * The cap on free plus charged credits; the battery icon shows full only at exactly this
         * total.
         */
        const val CAM_CREDIT_COUNT: Int = 100
        const val AD_UNIT_ID_REWARDED: String = "YOUR_REWARDED_AD_UNIT_ID"
        /**
         * Milliseconds added before dividing by 1000, so watch time rounds to the nearest second.
         * Example: 7 600 ms gives 8 100 / 1000 = 8 credits.
         */
        const val AD_REWARD_VALUE: Int = 500
        const val AD_REWARD_MESSAGE: String = "Please check internet access, and wait for a while."
    }

    /**
     * Clears both windows and binds the preview. camReady makes any further call do nothing until
     * pauseCamera or closeCamera clears it.
     */
    private fun readyCamera() {
        if (!camReady) {
            mainWinET.setText("")
            subWinTV.text = ""
            camStateIBT.setImageResource(R.drawable.ic_baseline_circle_24)
            startCameraPreview()
            camReady = true
        }
    }

    /**
     * Unbinds every use case, so no more frames arrive. The refresh icon marks that a tap on it
     * will start over through readyCamera.
     */
    private fun pauseCamera() {
        preview?.setSurfaceProvider(null)
        cameraProvider?.unbindAll()
        camStateIBT.setImageResource(R.drawable.ic_baseline_refresh_24)
        camStateIBT.clearAnimation()
        camReady = false
    }

    /**
     * Keeps only digits, operators, suffix operators, √, the point, the comma, "(", π and the
     * letters of mod. It also drops an operator that follows another kept operator. Example: "12 +
     * +5 =" gives "12+5".
     */
    private fun extractEquText(sStr: String): String {
        var sEquText = ""
        var sMod = "" // "mod" 입력 진행 상태
        var lastOut = ""
        var nStr = 0
        while (nStr < sStr.length) {
            val j = getChar(nStr++, sStr) // 규칙에 맞는 문자열만 골라냄
            if (isDigit(j) || isOperator(j) || isSufOperator(j) ||
                j == "√" || j == "." || j == "," || j == "(" || j == "π" ||
                j == "m" || j == "o" || j == "d") {
                if (!isOperator(lastOut) || !isOperator(j)) {
                    if (j == "m")
                        sMod = "m"
                    else if (j == "o" && sMod == "m")
                        sMod = "mo"
                    else if (j == "d" && sMod == "mo")
                        sEquText += "mod"
                    else {
                        sEquText += j
                        sMod = ""
                        lastOut = j
                    }
                } // 규칙에 맞게 골라낸 문자열을 계산 형식에 맞게 정리
            }
        }
        return sEquText
    }

    /**
     * Stops the camera and shows the notice in its no-camera form; with camNotiCredit false, the
     * OK button requests the permission.
     */
    private fun showCamPermissionNoti() {
        pauseCamera()
        camNotiCredit = false
        requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.GONE
        overlayRL.visibility = View.GONE
        camNotiTV.text = getString(R.string.no_cam)
        camNotiLL.visibility = View.VISIBLE
    }

    /**
     * Shows the notice in its credit form. The credit-empty line is added in front only when no
     * credit is left.
     */
    private fun showCamCreditChargeNoti() {
        pauseCamera()
        camNotiCredit = true
        requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.GONE
        overlayRL.visibility = View.GONE
        camNotiTV.text = (if (camCreditFree + camCreditCharged > 0) {
                ""
            } else {
                getString(R.string.credit_empty) + "\n"
            }) + getString(R.string.charge_credit)
        camNotiLL.visibility = View.VISIBLE
    }

    private fun saveCamCreditFree() {
        prefCam?.edit {
            putInt(PREF_CAM_CREDIT_FREE, camCreditFree)
        }
    }

    private fun saveCamCreditCharged() {
        prefCam?.edit {
            putInt(PREF_CAM_CREDIT_CHARGED, camCreditCharged)
        }
    }

    private fun saveLastAccessDate(currentTimeMillis: Long) {
        prefCam?.edit {
            putLong(PREF_CAM_LAST_DATE, currentTimeMillis)
        }
    }

    /**
     * Splits the CAM_CREDIT_COUNT range into sevenths, about 14.3 credits each, to pick a battery
     * icon. Example: 50 credits is at least 3/7 (42.9) but below 4/7 (57.1), so the 3-bar icon
     * shows. The charge button is hidden only at the full total.
     */
    private fun showBattery() {
        val creditPer = (camCreditFree + camCreditCharged).toFloat()
        if (creditPer == CAM_CREDIT_COUNT.toFloat()) {
            camChargeBT.visibility = View.GONE
            batteryIV.setImageResource(R.drawable.ic_baseline_battery_charging_full_24)
        } else {
            camChargeBT.visibility = View.VISIBLE
            when {
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 6 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_6_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 5 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_5_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 4 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_4_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 3 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_3_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 * 2 ->  batteryIV.setImageResource(R.drawable.ic_baseline_battery_2_bar_24)
                creditPer >= CAM_CREDIT_COUNT.toFloat() / 7 ->    batteryIV.setImageResource(R.drawable.ic_baseline_battery_1_bar_24)
                else -> batteryIV.setImageResource(R.drawable.ic_baseline_battery_0_bar_24)
            }
        }
    }

    /**
     * Both counters are saved after every change, and the total is shown with a % sign.
     */
    private fun consumeCamCredit(sub: Int) {
        if (camCreditFree - sub >= 0) { // 무료 크레딧이 남아있을 경우
            camCreditFree -= sub // 무료 크레딧 차감
        } else if (camCreditCharged - sub >= 0) { // 무료 크레딧 초과 시, 충전 크레딧이 남아있을 경우
            camCreditCharged -= sub // 충전 크레딧 차감
        } else { // 둘 다 부족할 경우
            camCreditFree = 0
            camCreditCharged = 0
        }
        saveCamCreditFree()
        saveCamCreditCharged()
        camCreditTV.text = "${camCreditFree + camCreditCharged}%"

        showBattery()
    }

    /**
     * Example: with 10 free and 85 charged, adding 8 gives a total of 103, so 3 are taken back and
     * charged ends at 90.
     */
    private fun chargeCamCredit(add: Int) {
        camCreditCharged += add // 크레딧 적립
        val diff = camCreditFree + camCreditCharged - CAM_CREDIT_COUNT // 코인 제한 100 초과 부분 계산
        if (diff > 0) { // 코인 제한 100을 초과했다면, 이 부분이 0이 될 때까지 크레딧을 차감
            camCreditCharged -= diff
        }
        saveCamCreditCharged()
        camCreditTV.text = "${camCreditFree + camCreditCharged}%"

        showBattery()
    }

    /**
     * Showing the charge notice when credit is empty also pauses the camera.
     */
    private fun checkCamCredit(): Boolean {
        if (camCreditFree + camCreditCharged > 0) {
            return true
        }

        showCamCreditChargeNoti()
        return false
    }

    /**
     * The callbacks only record the loaded ad or null; showCamRewardedAd shows it later.
     */
    private fun loadCamRewardedAd() {
        camRewardedAdLoading = true
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(ctx, AD_UNIT_ID_REWARDED, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                camRewardedAd = null
                camRewardedAdLoading = false
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                camRewardedAd = rewardedAd
                camRewardedAdLoading = false
            }
        })
    }

    /**
     * Shows the preloaded ad if there is one; otherwise it tells the user to wait and starts a
     * load unless one is already running. The camera is paused while the ad is on screen.
     * Dismissing the ad restores the preview, preloads the next ad and restarts the preview
     * through readyCamera.
     */
    private fun showCamRewardedAd() {
        camRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.VISIBLE
                overlayRL.visibility = View.VISIBLE
                camNotiLL.visibility = View.GONE
                camRewardedAd = null // 광고 객체 초기화
                loadCamRewardedAd() // 광고 미리 로딩
                readyCamera()
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                camRewardedAd = null
            }
            override fun onAdShowedFullScreenContent() {
                camRewardedAdStartTime = System.currentTimeMillis()
                pauseCamera()
            }
        }
        if (camRewardedAd != null){
            camRewardedAd!!.show(requireActivity()) { // 광고 시청 후 크레딧 보상 지급 (시청 시간 1초마다 크레딧 1개 적립)
                // 시청 시간을 초 단위로 반올림해 보상 지급할 크레딧을 계산
                chargeCamCredit((System.currentTimeMillis() - camRewardedAdStartTime + AD_REWARD_VALUE).toInt() / 1000)
            }
        } else {
            Toast.makeText(ctx, AD_REWARD_MESSAGE, Toast.LENGTH_SHORT).show()
            if (!camRewardedAdLoading)
                loadCamRewardedAd()
        }
    }

    /**
     * Detaches the watcher so that text set by recognition is not re-parsed; finalCamera attaches
     * it again. Without credit, the charge notice replaces the preview and nothing is bound.
     */
    private fun startCameraPreview() {
        mainWinET.removeTextChangedListener(mainWinTW)
        mainWinET.setText("")
        subWinTV.text = ""

        if (!checkCamCredit())
            return

        requireView().findViewById<PreviewView>(R.id.pv_preview).visibility = View.VISIBLE
        overlayRL.visibility = View.VISIBLE

        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        // Runs on the main thread once the provider is ready. The preview asks for the preview
        // view's current size, and unbindAll first removes any use cases bound earlier.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            preview = Preview.Builder()
                .setTargetResolution(Size(requireView().findViewById<PreviewView>(R.id.pv_preview).width, requireView().findViewById<PreviewView>(R.id.pv_preview).height))
                .build()

            requireView().findViewById<PreviewView>(R.id.pv_preview).scaleType = PreviewView.ScaleType.FILL_CENTER
            requireView().findViewById<PreviewView>(R.id.pv_preview).clipToOutline = true
            preview!!.setSurfaceProvider(requireView().findViewById<PreviewView>(R.id.pv_preview).surfaceProvider)

            try {
                cameraProvider?.unbindAll()

                cameraProvider?.bindToLifecycle(this, cameraSelector!!, preview)
            } catch (e: Exception) {
                Toast.makeText(ctx, "error", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * Adds an ImageAnalysis use case next to the bound preview, keeps only the latest frame, and
     * runs text recognition on each frame on cameraExecutor. startTime limits a scan to about 3 s.
     */
    private fun analyzeImage() {
        val startTime = System.currentTimeMillis()
        this.cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            this.cameraProvider = cameraProviderFuture.get()
            this.imageAnalysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(
                    view!!.findViewById<PreviewView>(R.id.pv_preview).width,
                    view!!.findViewById<PreviewView>(R.id.pv_preview).height))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    it.setAnalyzer(this.cameraExecutor) { imageProxy ->
                        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                        val image = InputImage.fromMediaImage(imageProxy.image!!, rotationDegrees)
                        recognizer.process(image)
                            .addOnSuccessListener { visionText ->
                                this.level = 0
                                this.showResult = false
                                this.error = ERROR.NONE
                                val visionStr = visionText.text
                                val equStr = this.extractEquText(visionStr)
                                // Example of the acceptance rule: 20 recognized chars need at
                                // least 7 kept. Acceptance pauses the camera, spends one credit
                                // and shows the equation and its result.
                                if(visionStr.isNotEmpty()) {
                                    this.camEqu = this.parseEquation(equStr)
                                    // Accept only when the equation covers enough of the recognized text
                                    if(this.showResult && visionStr.length * 0.3F < equStr.length) {
                                        this.pauseCamera()
                                        this.consumeCamCredit(1)
                                        this.mainWinET.setText(this.camEqu.str)
                                        this.mainWinET.setSelection(this.camEqu.str.length)
                                        this.showResult(this.camEqu.result.str)
                                    }
                                }
                                // Give up scanning after 3 seconds
                                if(System.currentTimeMillis() > startTime + 3000) {
                                    // The timeout restarts the preview through readyCamera, which
                                    // runs again because pauseCamera has cleared camReady.
                                    this.pauseCamera()
                                    this.readyCamera()
                                    Toast.makeText(this.ctx, getString(R.string.no_equation), Toast.LENGTH_SHORT).show()
                                }
                            }
                            .addOnFailureListener {
                                Toast.makeText(this.ctx, getString(R.string.no_equation), Toast.LENGTH_SHORT).show()
                            }
                            .addOnCompleteListener {
                                // Closing the frame lets CameraX deliver the next one; this runs
                                // after both success and failure.
                                imageProxy.close()
                            }
                    }
                }
            try {
                this.cameraProvider?.bindToLifecycle(this, this.cameraSelector!!, this.imageAnalysis)
            } catch (e: Exception) {
                Toast.makeText(this.ctx, "error", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * A grant starts the preview; a denial or an empty result shows the no-camera notice.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == 99) {
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.readyCamera()
            else this.showCamPermissionNoti()
        }
    }

    private fun checkCamPermission() {
        if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            this.readyCamera()
        else this.requestCamPermission()
    }

    private fun checkCameraHardware(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    /**
     * Loads a native ad into the camera template with its video muted. Once loading has finished,
     * the ad card's weight is set to the template's mediaWeight.
     */
    private fun loadCamAds() {
        this.camAdLoader = AdLoader.Builder(this.ctx, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            .forNativeAd { ad ->
                val template: TemplateView = this.root.findViewById(R.id.my_template_cam)
                template.setNativeAd(ad, this.camAdRatio, this.camAdBotRatio, 1)
                if(!this.camAdLoader.isLoading) {
                    this.adCamLL.visibility = View.VISIBLE
                    val mediaWeight = template.mediaWeight
                    val params = this.adCamCV.layoutParams as LinearLayout.LayoutParams
                    params.weight = mediaWeight
                    this.adCamCV.layoutParams = params
                }
            }
            .withAdListener(LoadCamAdsListener())
            .withNativeAdOptions(NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                .setMediaAspectRatio(2)
                .build())
            .build()
        this.camAdLoader.loadAd(AdRequest.Builder().build())
    }

    private fun destroyCamAds() {
        this.adCamLL.visibility = View.INVISIBLE
        val template: TemplateView = this.root.findViewById(R.id.my_template_cam)
        template.destroyNativeAd()
    }

    /**
     * LocalDate needs API 26. Swaps the center ad for a camera ad, creates a new analyzer thread
     * and loads the credit counters. Example of the refill: with 95 charged credits, chargedRemain
     * is 5, so free credits become 5 and the total stays at 100. The day is stored as an epoch
     * day, so the refill happens at most once per day.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initCamera() {
        destroyCenterAds()
        loadCamAds()
        this.cameraExecutor = Executors.newSingleThreadExecutor()
        this.prefCam = ctx.getSharedPreferences("cam", Context.MODE_PRIVATE)
        this.camCreditFree = this.prefCam!!.getInt(PREF_CAM_CREDIT_FREE, this.creditDailyFree)
        this.camCreditCharged = this.prefCam!!.getInt(PREF_CAM_CREDIT_CHARGED, 0)

        val lastAccessDate = this.prefCam!!.getLong(PREF_CAM_LAST_DATE, 0L)
        val nowDate = LocalDate.now().toEpochDay()
        // Refill the free credit on a new day, keeping the total credit at most 100
        if(this.camCreditFree < this.creditDailyFree && lastAccessDate < nowDate) {
            this.camCreditFree = this.creditDailyFree
            val chargedRemain = this.camCreditCharged + this.creditDailyFree - CAM_CREDIT_COUNT
            if(chargedRemain > 0)
                this.camCreditFree = this.creditDailyFree - chargedRemain
        }
        this.saveLastAccessDate(nowDate)

        this.camInputLL.visibility = View.VISIBLE
        this.loadCamRewardedAd()
        this.camInputShowAnim.start()
    }

    /**
     * Runs when the panel's show animation ends. Without camera hardware the no-camera notice
     * appears; otherwise the permission is checked. A touch down on the display area closes the
     * camera and consumes the touch.
     */
    private fun openCamera() {
        this.baseInputLL.visibility = View.GONE
        this.camCreditTV.text = "${this.camCreditFree+this.camCreditCharged}%"
        showBattery()
        this.camOpened = true
        if(!this.checkCameraHardware(this.ctx)) this.showCamPermissionNoti()
        else this.checkCamPermission()
        this.displayLL.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_DOWN) {
                closeCamera()
                true
            }
            else false
        }
    }

    /**
     * Undoes openCamera and initCamera: the ads swap back, all use cases are unbound and the
     * executor is shut down. The hide animation's end listener then calls finalCamera.
     */
    private fun closeCamera() {
        this.destroyCamAds()
        this.loadCenterAds()
        this.camOpened = false
        this.camReady = false
        this.displayLL.setOnTouchListener(null)
        this.baseInputLL.visibility = View.VISIBLE
        this.cameraProvider?.unbindAll()
        this.cameraExecutor.shutdown()
        this.camInputHideAnim.start()
    }

    private fun finalCamera() {
        this.camInputLL.visibility = View.GONE
        // Re-attaching the watcher here resumes reacting to edits of the main window once the
        // camera input is gone; it is taken off first, as only startCameraPreview detaches it.
        this.mainWinET.removeTextChangedListener(this.mainWinTW)
        this.mainWinET.addTextChangedListener(this.mainWinTW)
    }

    /**
     * Builds the screen. It reads the saved settings, sets up the main window and its watcher,
     * loads the first center ad and the history, finds the views, measures the ad areas on first
     * layout, and wires up the keys and animations.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_home, container, false)
        if (container != null) {
            ctx = container.context
        }

        // Missing keys default to the extra row hidden and the history panel shown.
        pref = ctx.getSharedPreferences("set", MODE_PRIVATE)
        setting.oprExt = pref!!.getBoolean("oprExt", false)
        setting.histShow = pref!!.getBoolean("histShow", true)

        mainWinET = root.findViewById(R.id.et_main_window)
        mainWinET.setTextIsSelectable(true)
        // The soft keyboard stays hidden, so the text changes only through the keys; selection and
        // cursor placement still work.
        mainWinET.showSoftInputOnFocus = false
        mainWinET.requestFocus()

        if (container != null) {
            // The database is built only when a container exists, so db stays unset otherwise.
            db = Room.databaseBuilder(ctx, AppDatabase::class.java, "historyDB").build()
        }

        loadCenterAds()
        // This counts as a fresh load, so reloadCenterAds waits a minute from creation.
        lastAdUpdateTime = System.currentTimeMillis()

        initDB()


        val animHideWin = ValueAnimator.ofFloat(0f, 1f)
        val histAddAnim = ValueAnimator.ofFloat(0f, 1f)
        val editResultShowAnim = ValueAnimator.ofFloat(0f, 0.47f)
        val editResultHideAnim = ValueAnimator.ofFloat(0.47f, 0f)
        mainWinTW = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before:Int, count: Int) {
                // The watcher is detached while the text is rewritten, so the setText below does
                // not trigger it again.
                mainWinET.removeTextChangedListener(this)
                val input = mainWinET.text.toString()
                val length = input.length
                // Parse state lives in shared fields, so it is reset before each parse.
                level = 0
                showResult = false
                error = ERROR.NONE
                val eq = parseEquation(input)
                // sizeUp is how much normalizing changed the length, and the cursor moves by that
                // amount. Example: inserting 4 after "123" gives "1234", which re-parses to
                // "1,234"; sizeUp is 1, so the cursor lands at 4 + 1 = 5, right after the 4.
                val sizeUp = eq.str.length - length
                val str = eq.str
                mainWinET.setText(str)
                // changePos stays negative when the text changed without a key press, so the end
                // of the changed range is used instead.
                if(changePos < 0){
                    changePos = start + count
                }
                val pos = checkPosAvailability(str,changePos+sizeUp)
                mainWinET.setSelection(pos)
                var current = getChar(pos-1,str)
                // This local level shadows the field. The bracket depth at the cursor chooses the
                // bracket key, while the field keeps the depth at the end of the text.
                var level = getLevel(pos,str)
                setBracketChar(current, level)
                setBtnState(current, getChar(pos, str))
                showResult(eq.result.str)
                // Any edit after equals collapses the edit-result row.
                if(editResultShow){
                    editResultHideAnim.start()
                    editResultShow = false
                }
                changePos = -1

                reloadCenterAds()

                mainWinET.addTextChangedListener(this)
            }

            override fun afterTextChanged(s: Editable?) {  }
        }

        mainWinET.addTextChangedListener(mainWinTW)
        // The touch is forwarded to onMainWinTouch, which returns false, so the EditText still
        // moves the cursor.
        mainWinET.setOnTouchListener { view, event->
            if (event.action == MotionEvent.ACTION_UP) {
                view.performClick()
            }
            onMainWinTouch(view, event)
        }

        displayLL = root.findViewById(R.id.ll_display)
        subWinTV = root.findViewById(R.id.tv_sub_window)

        n0BT = root.findViewById(R.id.bt_0)
        n00BT = root.findViewById(R.id.bt_00)
        n1BT = root.findViewById(R.id.bt_1)
        n2BT = root.findViewById(R.id.bt_2)
        n3BT = root.findViewById(R.id.bt_3)
        n4BT = root.findViewById(R.id.bt_4)
        n5BT = root.findViewById(R.id.bt_5)
        n6BT = root.findViewById(R.id.bt_6)
        n7BT = root.findViewById(R.id.bt_7)
        n8BT = root.findViewById(R.id.bt_8)
        n9BT = root.findViewById(R.id.bt_9)
        pntBT = root.findViewById(R.id.bt_point)
        bsIBT = root.findViewById(R.id.ibt_backspace)
        cBT = root.findViewById(R.id.bt_c)
        braBT = root.findViewById(R.id.bt_bracket)
        perBT = root.findViewById(R.id.bt_percent)
        divBT = root.findViewById(R.id.bt_divide)
        mulBT = root.findViewById(R.id.bt_multiply)
        mnsBT = root.findViewById(R.id.bt_minus)
        plsBT = root.findViewById(R.id.bt_plus)
        equBT = root.findViewById(R.id.bt_equal)

        hist0BT = root.findViewById(R.id.bt_hist0)
        hist1BT = root.findViewById(R.id.bt_hist1)
        hist2BT = root.findViewById(R.id.bt_hist2)
        hist3BT = root.findViewById(R.id.bt_hist3)
        hist4BT = root.findViewById(R.id.bt_hist4)
        histCTV = root.findViewById(R.id.tv_histC)
        hist0BT.isSelected = true
        hist1BT.isSelected = true
        hist2BT.isSelected = true
        hist3BT.isSelected = true
        hist4BT.isSelected = true
        clearBT = root.findViewById(R.id.bt_clear)
        shareIBT = root.findViewById(R.id.ibt_share)
        copyIBT = root.findViewById(R.id.ibt_copy)
        squareBT = root.findViewById(R.id.bt_square)
        rootBT = root.findViewById(R.id.bt_root)
        factBT = root.findViewById(R.id.bt_fact)
        modBT = root.findViewById(R.id.bt_mod)
        piBT = root.findViewById(R.id.bt_pi)
        navIBT = root.findViewById(R.id.ibt_nav)
        camOpenIBT = root.findViewById(R.id.ibt_cam)
        histIBT = root.findViewById(R.id.ibt_hist)
        iHistIBT = root.findViewById(R.id.ibt_hist_i)
        moreIBT = root.findViewById(R.id.ibt_more)
        iMoreIBT = root.findViewById(R.id.ibt_more_i)
        histLL = root.findViewById(R.id.ll_hist)
        spaceTV = root.findViewById(R.id.tv_space)
        editResultLL = root.findViewById(R.id.ll_edit_result)
        baseInputLL = root.findViewById(R.id.ll_base_input)
        camInputLL = root.findViewById(R.id.ll_cam_input)
        camInputUpSpaceLL = root.findViewById(R.id.ll_cam_input_up_space)
        camInputMainLL = root.findViewById(R.id.ll_cam_input_main)
        menuBtnsLL = root.findViewById(R.id.ll_menu_btns)

        spaceRightMainWinLL = root.findViewById(R.id.ll_space_right_mainwin)
        spaceTopMainWinLL = root.findViewById(R.id.ll_space_top_mainwin)
        spaceBottomMainWinLL = root.findViewById(R.id.ll_space_bottom_mainwin)

        mainWinOverLL = root.findViewById(R.id.ll_main_window_over)
        mainWinOverET = root.findViewById(R.id.et_main_window_over)
        spaceHistTV = root.findViewById(R.id.tv_hist_space)
        adsLL = root.findViewById(R.id.ll_ad_window)
        camCloseIBT = root.findViewById(R.id.ibt_cam_close)
        camNotiLL = root.findViewById(R.id.ll_cam_noti)
        camNotiTV = root.findViewById(R.id.tv_cam_noti)
        camStateIBT = root.findViewById(R.id.ibt_cam_state)
        camChargeBT = root.findViewById(R.id.bt_cam_charge)
        camCreditTV = root.findViewById(R.id.tv_cam_credit)
        camNotiOkBT = root.findViewById(R.id.bt_cam_noti_ok)
        camNotiNoBT = root.findViewById(R.id.bt_cam_noti_no)
        overlayRL = root.findViewById(R.id.rl_overlay)
        previewFL = root.findViewById(R.id.fl_preview)
        adCamLL = root.findViewById(R.id.ll_ad_cam)
        batteryIV = root.findViewById(R.id.iv_battery)
        adCamCV = root.findViewById(R.id.cv_ad_cam)


        // Measured once on first layout. The second ratio is derived with factors equal to 3 / 2.8
        // and 2.8 / 3, the two values adsWidthWeight takes.
        adsLL.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // measure the ad area once, then stop listening
                    val width = - 1 - 5 - 20 + adsLL.width
                    val height = adsLL.height
                    if (adsWidthWeight == 2.8f) {
                        centerAdRatio = width.toFloat() / height.toFloat()
                        centerAdRatioExt = centerAdRatio * 1.0714285f
                    } else {
                        centerAdRatioExt = width.toFloat() / height.toFloat()
                        centerAdRatio = centerAdRatioExt * 0.93333334f
                    }
                    adsLL.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        )
        baseInputLL.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // split the input area between camera preview (16:9) and camera ad, then stop listening
                    val width = baseInputLL.width - 4 - 4
                    val height = baseInputLL.height - 4 - 4 - 4 - 4
                    // Example: a width of 1000 and a height of 800 give a ratio of 1.25. The
                    // preview then takes weight 0.703 and the ad 0.297, making the preview 800 ×
                    // 0.703 ≈ 562 high, which equals 1000 × 9/16.
                    val sizeRatio = width.toFloat() / height.toFloat()
                    (previewFL.layoutParams as LinearLayout.LayoutParams).apply {
                        weight = sizeRatio * 9 / 16f
                        previewFL.layoutParams = this
                    }
                    (adCamLL.layoutParams as LinearLayout.LayoutParams).apply {
                        weight = 1 - sizeRatio * 9 / 16f
                        adCamLL.layoutParams = this
                    }
                    val adCamHeight = height * (1-sizeRatio*9/16f) - 1
                    val adCamWidth = width
                    // camAdRatio and camAdBotRatio are the width-to-height ratios passed to the
                    // camera ad template; the bottom part takes a sixth of the ad's height.
                    camAdRatio = adCamWidth.toFloat() / adCamHeight

                    val camNotiWidth = (width - 4f - 18f)
                    val camNotiHeight = (adCamHeight/6
                            - 4f
                            - 3f
                            - 4f
                            - 4f
                            )
                    camAdBotRatio = camNotiWidth / camNotiHeight
                    baseInputLL.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        )

        // Settings are applied without animation, so the screen opens in its saved layout.
        setOprExt(setting.oprExt, true)
        setHistShow(setting.histShow, true)
        n0BT.setOnClickListener(::onZeroClick)
        n00BT.setOnClickListener(::onDoubleZeroClick)
        n1BT.setOnClickListener(::onDigit1Click)
        n2BT.setOnClickListener(::onDigit2Click)
        n3BT.setOnClickListener(::onDigit3Click)
        n4BT.setOnClickListener(::onDigit4Click)
        n5BT.setOnClickListener(::onDigit5Click)
        n6BT.setOnClickListener(::onDigit6Click)
        n7BT.setOnClickListener(::onDigit7Click)
        n8BT.setOnClickListener(::onDigit8Click)
        n9BT.setOnClickListener(::onDigit9Click)
        pntBT.setOnClickListener(::onDotClick)
        perBT.setOnClickListener(::onPercentClick)
        braBT.setOnClickListener(::onBracketClick)
        divBT.setOnClickListener(::onDivideClick)
        mulBT.setOnClickListener(::onMultiplyClick)
        mnsBT.setOnClickListener(::onMinusClick)
        plsBT.setOnClickListener(::onPlusClick)
        squareBT.setOnClickListener(::onPowerClick)
        rootBT.setOnClickListener(::onSqrtClick)
        factBT.setOnClickListener(::onFactorialClick)
        modBT.setOnClickListener(::onModClick)
        piBT.setOnClickListener(::onPiClick)
        bsIBT.setOnClickListener(::onDeleteClick)
        cBT.setOnClickListener(::onClearClick)
        // The equals key also receives the container, and error toasts are skipped when the
        // fragment was created without one.
        equBT.setOnClickListener { onEqualClick(container, histAddAnim, editResultShowAnim, it) }
        hist0BT.setOnClickListener(::onHistory0Click)
        hist1BT.setOnClickListener(::onHistory1Click)
        hist2BT.setOnClickListener(::onHistory2Click)
        hist3BT.setOnClickListener(::onHistory3Click)
        hist4BT.setOnClickListener(::onHistory4Click)
        clearBT.setOnClickListener(::onClearHistoryClick)
        shareIBT.setOnClickListener(::onShareClick)
        copyIBT.setOnClickListener(::onCopyClick)
        navIBT.setOnClickListener(::onDrawerClick)
        histIBT.setOnClickListener(::onHistShowClick)
        iHistIBT.setOnClickListener(::onHistHideClick)
        moreIBT.setOnClickListener(::onOprExtShowClick)
        iMoreIBT.setOnClickListener(::onOprExtHideClick)
        camOpenIBT.setOnClickListener(::onCamOpenClick)
        camCloseIBT.setOnClickListener(::onCamCloseClick)
        camStateIBT.setOnClickListener(::onCamStartClick)
        camChargeBT.setOnClickListener(::onCamCreditClick)
        camNotiOkBT.setOnClickListener(::onCamPermissionClick)
        camNotiNoBT.setOnClickListener(::onCamNotiCloseClick)

        // Animation

        extShowAnim.addUpdateListener(::onOprExtAnimUpdate)
        extHideAnim.addUpdateListener(::onOprExtHideAnimUpdate)

        extHideAnim.addListener( object : Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            // The buttons are hidden only after their weight has reached 0.
            override fun onAnimationEnd(anim: Animator) {
                piBT.visibility = View.GONE
                squareBT.visibility = View.GONE
                rootBT.visibility = View.GONE
                factBT.visibility = View.GONE
                modBT.visibility = View.GONE
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })

        histShowAnim.addUpdateListener(::onHistShowAnimUpdate)

        histHideAnim.addUpdateListener(::onHistHideAnimUpdate)


        // Fades the result overlay out after histAddAnim; the end listener then hides it.
        animHideWin.addUpdateListener {
            val alpha = it.animatedValue as Float
            mainWinOverLL.alpha = 1f - alpha
        }
        animHideWin.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationEnd(anim: Animator) {
                // GONE after the fade, so the overlay stops taking touches and space; opaque
                // again for the next histAddAnim.
                mainWinOverLL.visibility = View.GONE
                mainWinOverLL.alpha = 1f
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })


        histAddAnim.addUpdateListener(::onHistAddAnimUpdate)
        // The overlay that animateAddHist shows fades out afterwards.
        histAddAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(anim: Animator) {
                animHideWin.start()
            }
        })
        editResultShowAnim.addUpdateListener(::onEditResultShowAnimUpdate)
        editResultHideAnim.addUpdateListener(::onEditResultHideAnimUpdate)
        adsShowAnim.addUpdateListener(::onAdsShowAnimUpdate)
        adsHideAnim.addUpdateListener(::onAdsHideAnimUpdate)
        adsHideAnim.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            // INVISIBLE keeps the slot's weight in the layout; onCenterAdLoaded makes it VISIBLE
            // again.
            override fun onAnimationEnd(anim: Animator) {
                adsLL.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })
        camInputShowAnim.addUpdateListener(::onCamInputShowAnimUpdate)
        camInputHideAnim.addUpdateListener(::onCamInputHideAnimUpdate)
        camInputShowAnim.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            // The camera opens only once the panel is fully shown.
            override fun onAnimationEnd(anim: Animator) {
                openCamera()
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })


        camInputHideAnim.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationEnd(anim: Animator) {
                finalCamera()
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })


        return root
    }

    /**
     * On touch down, closes an open camera, finds the char index under the finger on the first
     * line, and sets the bracket key from the char before it. It returns false so the EditText
     * still handles the touch.
     */
    private fun onMainWinTouch(v: View, ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (this.camOpened) this.closeCamera()

            // Character index at the touched position
            var layout = mainWinET.layout
            val x = ev.x + mainWinET.scrollX
            val line = 0
            var offset = layout.getOffsetForHorizontal(line, x)

            // Inside the drawn text, the offset is moved back by one before the char to its left
            // and the depth there are read.
            if (offset > 0 && x <= layout.getLineMax(line)) {
                offset--
            }

            // Update brackets
            val rawStr = mainWinET.text.toString()

            val tapChar = getChar(offset-1, rawStr)
            val tapCharLev = getLevel(offset, rawStr)
            setBracketChar(tapChar, tapCharLev)

            return false
        }
        return false
    }

    private fun onZeroClick(v: View) {
        this.insertChar("0")
    }

    private fun onDoubleZeroClick(v: View) {
        this.insertChar("00")
    }

    private fun onDigit1Click(v: View) {
        this.insertChar("1")
    }

    private fun onDigit2Click(v: View) {
        this.insertChar("2")
    }

    private fun onDigit3Click(v: View) {
        this.insertChar("3")
    }

    private fun onDigit4Click(v: View) {
        this.insertChar("4")
    }

    private fun onDigit5Click(v: View) {
        this.insertChar("5")
    }

    private fun onDigit6Click(v: View) {
        this.insertChar("6")
    }

    private fun onDigit7Click(v: View) {
        this.insertChar("7")
    }

    private fun onDigit8Click(v: View) {
        this.insertChar("8")
    }

    private fun onDigit9Click(v: View) {
        this.insertChar("9")
    }

    private fun onDotClick(v: View) {
        this.insertChar(".")
    }

    private fun onPercentClick(v: View) {
        this.insertChar("%")
    }

    private fun onDeleteClick(v: View) {
        this.deleteChar()
    }

    /**
     * changePos 0 puts the cursor at the start after the watcher parses the empty text. Clearing
     * lastOperator and lastValueStr stops a later equals from repeating an old step.
     */
    private fun onClearClick(v: View) {
        this.reloadCenterAds()

        // Reset Sub Window
        subWinTV.text = ""
        braChar = "("

        // Reset Main Window
        changePos = 0
        mainWinET.setText("")
        subWinTV.text = ""
        lastOperator = ""
        lastValueStr = ""
        afterEqual = false
    }

    private fun onBracketClick(v: View) {
        this.insertChar(braChar)
    }

    private fun onDivideClick(v: View) {
        this.insertChar("÷")
    }

    private fun onMultiplyClick(v: View) {
        this.insertChar("×")
    }

    private fun onMinusClick(v: View) {
        this.insertChar("-")
    }

    private fun onPlusClick(v: View) {
        this.insertChar("+")
    }

    private fun onPowerClick(v: View) {
        this.insertChar("^")
    }

    private fun onSqrtClick(v: View) {
        this.insertChar("√")
    }

    private fun onFactorialClick(v: View) {
        this.insertChar("!")
    }

    private fun onModClick(v: View) {
        this.insertChar("mod")
    }

    /**
     * Works in three steps: report any parse error, repeat the last operation if equals was the
     * previous key, and, when a result is flagged, move it into the main window. Example of the
     * repeat: "2+3" then equals shows 5; pressing equals again inserts "+3", the watcher parses
     * "5+3", and the result step shows 8.
     */
    private fun onEqualClick(appBase: ViewGroup?, histAddAnim: ValueAnimator, editResultShowAnim: ValueAnimator, v: View) {
        if (this.error == ERROR.DIVIDE0) {
            if (appBase != null) {
                Toast.makeText(this.ctx, getString(R.string.error_devide0), Toast.LENGTH_SHORT).show()
            }
        } else if (this.error == ERROR.SQRTN) {
            if (appBase != null) {
                Toast.makeText(this.ctx, getString(R.string.error_sqwrtn), Toast.LENGTH_SHORT).show()
            }
        } else if (this.error == ERROR.LARGEVAL) {
            if (appBase != null) {
                Toast.makeText(this.ctx, getString(R.string.error_largeval), Toast.LENGTH_SHORT).show()
            }
        }

        if (this.afterEqual) {
            // There is no repeat after a factorial, a root or a mod, and an empty operator repeats
            // as ×.
            if (this.lastValueStr.last() != '!' && this.lastOperator != "√" && this.lastOperator != "m") {
                if (this.lastOperator == "") this.lastOperator = "×"
                this.insertChar("${this.lastOperator}${this.lastValueStr}")
            }
            this.afterEqual = true
        }

        // Calculate result
        if (this.showResult) {
            val str = mainWinET.text.toString()
            val result = subWinTV.text.toString()

            // Reduce
            var equStr = deleteLastInvalidChar(str)
            if (this.level > 0) {
                for (i in (0..this.level-1).reversed()) {
                    equStr += ")"
                }
                equStr = parseEquation(equStr).str
            }

            // After a bracketed final operand, a leading bracket pair is removed from the text
            // shown in the sub window.
            if (this.lastChildEquStr != "") equStr = this.removeOutsideBrackets(equStr)

            // The watcher is detached so that the result text is not parsed as an edit.
            mainWinET.removeTextChangedListener(mainWinTW)
            mainWinET.setText(result)
            mainWinET.addTextChangedListener(mainWinTW)
            mainWinET.setSelection(result.length)

            subWinTV.text = equStr

            this.showResult = false
            if (!this.afterEqual) {
                // Only the first equals records history. The entry goes to saveHistory on an IO
                // coroutine with the list's size before the add as its id, and the in-memory list
                // drops its oldest entry once it holds maxNumHistories.
                val newHist = History(0, equStr, result)

                val newHistoryId = this.histories.size
                CoroutineScope(Dispatchers.IO).launch {
                    saveHistory(newHistoryId, newHist)
                }

                if (newHistoryId == this.maxNumHistories) {
                    histories.removeAt(0)
                }
                histories.add(newHist)

                // The overlay animation plays only while the history panel is shown.
                if (histIBT.visibility == View.GONE) {
                    mainWinOverET.setText(result)
                    histAddAnim.start()
                }
                this.setHistoryBtns()
            }

            this.afterEqual = true

            if (!this.editResultShow) {
                editResultShowAnim.start()
                this.editResultShow = true
            }
        }
    }

    /**
     * The in-memory list and the buttons clear at once, while deleteAllHistories runs on an IO
     * coroutine.
     */
    private fun onClearHistoryClick(v: View) {
        CoroutineScope(Dispatchers.IO).launch {
            deleteAllHistories()
        }
        this.histories.clear()
        this.setHistoryBtns()
    }

    private fun onHistory0Click(v: View) {
        if (!this.camOpened) this.inputHistory(0)
    }

    private fun onHistory1Click(v: View) {
        if (!this.camOpened) this.inputHistory(1)
    }

    private fun onHistory2Click(v: View) {
        if (!this.camOpened) this.inputHistory(2)
    }

    private fun onHistory3Click(v: View) {
        if (!this.camOpened) this.inputHistory(3)
    }

    private fun onHistory4Click(v: View) {
        if (!this.camOpened) this.inputHistory(4)
    }

    /**
     * Sharing works only after equals, when the sub window holds the equation and the main window
     * its result, giving text such as "2+3=5".
     */
    private fun onShareClick(v: View) {
        if (afterEqual) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, "${this.subWinTV.text}=${mainWinET.text}")
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, getString(R.string.share_result)))
        }
    }

    private fun onCopyClick(v: View) {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", mainWinET.text.toString())
        clipboard.setPrimaryClip(clip)
    }

    private fun onPiClick(v: View) {
        this.insertChar("π")
    }

    /**
     * The host activity is cast to MainActivity to open its drawer from the start edge.
     */
    private fun onDrawerClick(v: View) {
        (activity as MainActivity).drawerLayout.openDrawer(GravityCompat.START)
    }

    private fun onHistShowClick(v: View) {
        setHistShow(true)
        saveHistShow(true)
    }

    private fun onHistHideClick(v: View) {
        setHistShow(false)
        saveHistShow(false)
    }

    /**
     * The reload is forced because the ad slot's weight changes with the extra row.
     */
    private fun onOprExtShowClick(v: View) {
        setOprExt(true)
        reloadCenterAds(true)
        saveOprExt(true)
    }

    private fun onOprExtHideClick(v: View) {
        setOprExt(false)
        reloadCenterAds(true)
        saveOprExt(false)
    }

    private fun onCamOpenClick(v: View) {
        this.initCamera()
    }

    private fun onCamCloseClick(v: View) {
        closeCamera()
    }

    /**
     * The first tap binds the preview; a tap while the preview is running starts recognition.
     */
    private fun onCamStartClick(v: View) {
        if (this.camReady) {
            this.resumeCamera()
        } else {
            this.readyCamera()
        }
    }

    private fun onCamCreditClick(v: View) {
        this.showCamCreditChargeNoti()
    }

    private fun onCamPermissionClick(v: View) {
        if (camNotiCredit) {
            showCamRewardedAd()
        } else {
            requestCamPermission()
        }
    }

    /**
     * Dismissing the credit notice restarts the preview when credit remains and closes the camera
     * when none is left; dismissing the no-camera notice always closes it.
     */
    private fun onCamNotiCloseClick(v: View) {
        if (camNotiCredit) {
            if (camCreditFree + camCreditCharged > 0) this.readyCamera()
            else closeCamera()
        } else {
            closeCamera()
        }
    }

    private fun onOprExtAnimUpdate(animator: ValueAnimator) {
        this.animateExtBtns(animator)
    }

    private fun onOprExtHideAnimUpdate(animator: ValueAnimator) {
        this.animateExtBtns(animator)
    }

    // Animation listeners that forward ValueAnimator updates to the matching animate methods.
    private fun onHistShowAnimUpdate(anim: ValueAnimator) {
        animateHistBtns(anim)
    }

    private fun onHistHideAnimUpdate(anim: ValueAnimator) {
        animateHistBtns(anim)
    }

    private fun onHistAddAnimUpdate(anim: ValueAnimator) {
        animateAddHist(anim)
    }

    private fun onEditResultShowAnimUpdate(anim: ValueAnimator) {
        animateEditResultBtns(anim)
    }

    private fun onEditResultHideAnimUpdate(anim: ValueAnimator) {
        animateEditResultBtns(anim)
    }

    private fun onAdsShowAnimUpdate(anim: ValueAnimator) {
        animateAds(anim)
    }

    private fun onAdsHideAnimUpdate(anim: ValueAnimator) {
        animateAds(anim)
    }

    private fun onCamInputShowAnimUpdate(anim: ValueAnimator) {
        animateCamInput(anim)
    }

    private fun onCamInputHideAnimUpdate(anim: ValueAnimator) {
        animateCamInput(anim)
    }
}
