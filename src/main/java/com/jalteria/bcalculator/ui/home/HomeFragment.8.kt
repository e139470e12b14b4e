package com.jalteria.bcalculator.ui.home

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Context.CLIPBOARD_SERVICE
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.room.Room
import com.jalteria.bcalculator.AppDatabase
import com.jalteria.bcalculator.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class HomeFragment : Fragment() {

    private lateinit var subWinTV: TextView
    private lateinit var n0BT: Button
    private lateinit var n00BT: Button
    private lateinit var n1BT: Button
    private lateinit var n2BT: Button
    private lateinit var n3BT: Button
    private lateinit var n4BT: Button
    private lateinit var n5BT: Button
    private lateinit var n6BT: Button
    private lateinit var n7BT: Button
    private lateinit var n8BT: Button
    private lateinit var n9BT: Button
    private lateinit var pntBT: Button
    private lateinit var bsIBT: ImageButton
    private lateinit var cBT: Button
    private lateinit var braBT: Button
    private lateinit var perBT: Button
    private lateinit var divBT: Button
    private lateinit var mulBT: Button
    private lateinit var mnsBT: Button
    private lateinit var plsBT: Button
    private lateinit var equBT: Button
    private lateinit var hist0BT: Button
    private lateinit var hist1BT: Button
    private lateinit var hist2BT: Button
    private lateinit var hist3BT: Button
    private lateinit var hist4BT: Button
    private lateinit var clearBT: Button
    private lateinit var shareIBT: ImageButton
    private lateinit var copyIBT: ImageButton
    private lateinit var squareBT: Button
    private lateinit var rootBT: Button
    private lateinit var factBT: Button
    private lateinit var modBT: Button
    private lateinit var piBT: Button
    private lateinit var navIBT: ImageButton
    private lateinit var camOpenIBT: ImageButton
    private lateinit var histIBT: ImageButton
    private lateinit var iHistIBT: ImageButton
    private lateinit var moreIBT: ImageButton
    private lateinit var iMoreIBT: ImageButton

    private lateinit var histLL: LinearLayout
    private lateinit var histCTV: TextView

    private lateinit var spaceTV: TextView
    private lateinit var spaceHistTV: TextView

    private lateinit var editResultLL: LinearLayout
    private lateinit var baseInputLL: LinearLayout
    private lateinit var camInputLL: LinearLayout
    private lateinit var camInputUpSpaceLL: LinearLayout
    private lateinit var camInputMainLL: LinearLayout
    private lateinit var menuBtnsLL: LinearLayout
    private lateinit var adsLL: LinearLayout

    private lateinit var spaceRightMainWinLL: LinearLayout
    private lateinit var spaceTopMainWinLL: LinearLayout
    private lateinit var spaceBottomMainWinLL: LinearLayout

    private lateinit var mainWinTW: TextWatcher
    private lateinit var mainWinOverLL: LinearLayout
    private lateinit var mainWinOverET: EditText
    private lateinit var mainWinET: EditText

    private lateinit var displayLL: LinearLayout

    private lateinit var ctx: Context
    private lateinit var root: View
    private lateinit var pref: SharedPreferences
    private var lastAdUpdateTime: Long = 0


    private lateinit var camCloseIBT: ImageButton
    private lateinit var batteryIV: ImageView
    private lateinit var adCamCV: CardView

    private lateinit var camStateIBT: ImageButton
    private lateinit var camCreditTV: TextView
    private lateinit var camChargeBT: Button
    private lateinit var camNotiTV: TextView
    private lateinit var camNotiOkBT: Button
    private lateinit var camNotiNoBT: Button

    private lateinit var camNotiLL: LinearLayout

    private lateinit var overlayRL: RelativeLayout
    private lateinit var previewFL: FrameLayout
    private lateinit var adCamLL: LinearLayout

    private var setting: SETTING =SETTING()

    private lateinit var homeViewModel: HomeViewModel

    private var changePos = -1
    var showResult = false

    private var camAdRatio = 0f
    private var camAdBotRatio = 0f

    private var adsWidthWeight: Float = 0f



    private val adsShowAnim = ValueAnimator()

    /**
     * Hide animators wait 100 ms before starting, while show animators start at once.
     */
    private val adsHideAnim = ValueAnimator().apply {
        startDelay = 100
    }

    private val extShowAnim = ValueAnimator().apply {
        duration = 400
    }

    private val extHideAnim = ValueAnimator().apply {
        duration = 400
        startDelay = 100
    }

    private val histShowAnim = ValueAnimator().apply {
        duration = 400
    }

    private val histHideAnim = ValueAnimator().apply {
        duration = 400
        startDelay = 100
    }

    private val camInputShowAnim = ValueAnimator()
    private val camInputHideAnim = ValueAnimator()


    internal var db: AppDatabase? = null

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

        pref = ctx.getSharedPreferences("set", MODE_PRIVATE)
        setting.oprExt = pref.getBoolean("oprExt", false)
        setting.histShow = pref.getBoolean("histShow", true)

        mainWinET = root.findViewById(R.id.et_main_window)
        mainWinET.setTextIsSelectable(true)
        // The on-screen buttons are the only input, so the system keyboard is kept from opening
        // while the field still keeps focus and a caret.
        mainWinET.showSoftInputOnFocus = false
        mainWinET.requestFocus()

        if (container != null) {
            // The database is built only when a container exists, so db stays null otherwise.
            db = Room.databaseBuilder(ctx, AppDatabase::class.java, "historyDB").build()
        }

        loadCenterAds()
        // Records the initial ad load time.
        lastAdUpdateTime = System.currentTimeMillis()

        initDB()


        val animHideWin = ValueAnimator.ofFloat(0f, 1f)
        val editResultShowAnim = ValueAnimator.ofFloat(0f, 0.47f)
        val editResultHideAnim = ValueAnimator.ofFloat(0.47f, 0f)
        mainWinTW = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before:Int, count: Int) {
                // setText below would fire this watcher again, so it is detached while the text is
                // rewritten and reattached at the end.
                mainWinET.removeTextChangedListener(this)
                val input = mainWinET.text.toString()
                val length = input.length
                level = 0
                showResult = false
                error = ERROR.NONE
                val eq = parseEquation(input)
                // The parser may add or remove characters; the caret is shifted by the change in
                // length so it stays after what the user typed.
                val sizeUp = eq.str.length - length
                val str = eq.str
                mainWinET.setText(str)
                // Callers that set changePos before editing choose the caret position. Otherwise
                // it falls back to the end of the inserted text.
                if(changePos < 0){
                    changePos = start + count
                }
                // The raw position can land somewhere invalid after reformatting, so it is passed
                // through checkPosAvailability before the selection is set.
                val pos = checkPosAvailability(str,changePos+sizeUp)
                mainWinET.setSelection(pos)
                var current = getChar(pos-1,str)
                var level = getLevel(pos,str)
                setBracketChar(current, level)
                showResult(eq.result.str)
                // Any edit dismisses the result panel opened by the equals key.
                if(editResultShow){
                    editResultHideAnim.start()
                    editResultShow = false
                }
                // Reset so the next edit uses its own position unless a caller sets one again.
                changePos = -1

                reloadCenterAds()

                mainWinET.addTextChangedListener(this)
            }

            override fun afterTextChanged(s: Editable?) {  }
        }

        mainWinET.addTextChangedListener(mainWinTW)
        // Returning false lets the EditText still handle the touch and move the caret.
        // performClick keeps click handling and accessibility consistent.
        mainWinET.setOnTouchListener { view, event->
            if (event.action == MotionEvent.ACTION_UP) {
                view.performClick()
            }
            false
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


        adsLL.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // measure the ad area once, then stop listening
                    val width = - 1 - 5 - 20 + adsLL.width
                    val height = adsLL.height
                    // The measured width belongs to whichever layout adsWidthWeight selects, so
                    // that ratio is taken from the measurement and the other is derived from it.
                    if (adsWidthWeight == 2.8f) {
                        // Float division, so a zero height gives Infinity or NaN rather than
                        // throwing.
                        centerAdRatio = width.toFloat() / height.toFloat()
                        centerAdRatioExt = centerAdRatio * 1.0714285f
                    } else {
                        centerAdRatioExt = width.toFloat() / height.toFloat()
                        // The factors 1.0714285 and 0.93333334 are reciprocals, so whichever ratio
                        // is measured directly, the other keeps the same proportion to it.
                        centerAdRatio = centerAdRatioExt * 0.93333334f
                    }
                    // Removing the listener here means the ratios come from the first layout pass
                    // only; later size changes do not update them.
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
                    val sizeRatio = width.toFloat() / height.toFloat()
                    (previewFL.layoutParams as LinearLayout.LayoutParams).apply {
                        // Example: a 1000 x 800 inner area gives sizeRatio 1.25, so the preview
                        // gets weight 0.703 and the ad area gets 0.297. Both weights always add up
                        // to 1.
                        weight = sizeRatio * 9 / 16f
                        previewFL.layoutParams = this
                    }
                    (adCamLL.layoutParams as LinearLayout.LayoutParams).apply {
                        weight = 1 - sizeRatio * 9 / 16f
                        adCamLL.layoutParams = this
                    }
                    // The ad height is taken from the same share as its weight, so camAdRatio
                    // matches the space adCamLL actually receives.
                    val adCamHeight = height * (1-sizeRatio*9/16f) - 1
                    val adCamWidth = width
                    camAdRatio = adCamWidth.toFloat() / adCamHeight

                    val camNotiWidth = (width - 4f - 18f)
                    // The bottom strip is one sixth of the ad height, less fixed insets.
                    val camNotiHeight = (adCamHeight/6
                            - 4f
                            - 3f
                            - 4f
                            - 4f
                            )
                    camAdBotRatio = camNotiWidth / camNotiHeight
                    // Measured once, like the ad area above.
                    baseInputLL.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        )

        setOprExt(setting.oprExt, true)
        setHistShow(setting.histShow, true)
        n0BT.setOnClickListener {
            inputVal(n0BT.text.toString()[0])
        }
        n00BT.setOnClickListener {
            // Inserts the two characters one at a time, so each goes through inputVal on its own.
            inputVal(n00BT.text.toString()[0])
            inputVal(n00BT.text.toString()[1])
        }
        n1BT.setOnClickListener {
            inputVal(n1BT.text.toString()[0])
        }
        n2BT.setOnClickListener {
            inputVal(n2BT.text.toString()[0])
        }
        n3BT.setOnClickListener {
            inputVal(n3BT.text.toString()[0])
        }
        n4BT.setOnClickListener {
            inputVal(n4BT.text.toString()[0])
        }
        n5BT.setOnClickListener {
            inputVal(n5BT.text.toString()[0])
        }
        n6BT.setOnClickListener {
            inputVal(n6BT.text.toString()[0])
        }
        n7BT.setOnClickListener {
            inputVal(n7BT.text.toString()[0])
        }
        n8BT.setOnClickListener {
            inputVal(n8BT.text.toString()[0])
        }
        n9BT.setOnClickListener {
            inputVal(n9BT.text.toString()[0])
        }
        pntBT.setOnClickListener {
            inputVal(pntBT.text.toString()[0])
        }
        perBT.setOnClickListener {
            inputVal(perBT.text.toString()[0])
        }
        bsIBT.setOnClickListener {
            inputDec()
            inputHideEnd()
        }
        cBT.setOnClickListener {
            inputClear()
            inputHideEnd()
        }
        braBT.setOnClickListener {
            // Inserts prefix and suffix as two separate inputs.
            inputVal(prefix)
            inputVal(suffix)
            // Places the caret before the last character of the text.
            mainWinET.setSelection(mainWinET.text.length-1)
        }
        divBT.setOnClickListener {
            inputVal(divBT.text.toString()[0])
        }
        mulBT.setOnClickListener {
            inputVal(mulBT.text.toString()[0])
        }
        mnsBT.setOnClickListener {
            inputVal(mnsBT.text.toString()[0])
        }
        plsBT.setOnClickListener {
            inputVal(plsBT.text.toString()[0])
        }
        squareBT.setOnClickListener {
            inputVal(squareBT.text.toString()[0])
        }
        rootBT.setOnClickListener {
            inputVal(rootBT.text.toString()[0])
        }
        factBT.setOnClickListener {
            inputVal(factBT.text.toString()[0])
        }
        modBT.setOnClickListener {
            // Takes the first two characters of the label as one input.
            inputVal(modBT.text.toString().subSequence(0,2))
        }
        equBT.setOnClickListener {
            if(showResult) {
                // The over-field is filled before clearBT runs. Clearing empties mainWinET, so
                // doing it in the other order would copy an empty string.
                mainWinOverET.setText(mainWinET.text.toString())
            } else {
                // When no result is shown, the over-field starts empty.
                mainWinOverET.setText("")
            }
            val ml = MultiLang()
            mainWinOverET.setText(ml.run(mainWinOverET.text.toString(), true))
            val str = checkNumberInput(mainWinOverET.text.toString())
            mainWinOverET.setText(str)
            mainWinOverLL.visibility = View.VISIBLE
            // The overlay is made visible and then faded out, so it hides the clear that runs
            // below.
            animHideWin.start()

            // Runs the same clear as the clear button, including its enable/disable guard.
            clearBT.callOnClick()
            editResultShowAnim.start()
            editResultShow = true
        }
        clearBT.setOnClickListener {
            // The button is disabled while clearing, so a repeated tap cannot start a second clear
            // part way through.
            clearBT.isEnabled = false
            inputClear()
            mainWinOverET.setText("")
            clearBT.isEnabled = true
        }
        hist0BT.setOnClickListener {
            // history() runs first, and the text it leaves in subWinTV is then inserted as input.
            history()
            inputVal(subWinTV.text.toString())
        }
        hist1BT.setOnClickListener {
            history()
            inputVal(subWinTV.text.toString())
        }
        hist2BT.setOnClickListener {
            history()
            inputVal(subWinTV.text.toString())
        }
        hist3BT.setOnClickListener {
            history()
            inputVal(subWinTV.text.toString())
        }
        hist4BT.setOnClickListener {
            history()
            inputVal(subWinTV.text.toString())
        }

        shareIBT.setOnClickListener {
            val forShare: Intent = Intent.makeMainSelectorActivity(
                    Intent.ACTION_VIEW,
                    Intent.CATEGORY_DEFAULT
            ).apply {
                this.action = Intent.ACTION_SEND
                addCategory(Intent.CATEGORY_DEFAULT)
                putExtra(Intent.EXTRA_TEXT, "수식: ${mainWinET.text}\n결과: ${subWinTV.text}")
                type = "text/plain"
            }
            requireContext().startActivity(Intent.createChooser(forShare, "Share"))
        }
        copyIBT.setOnClickListener {
            (requireContext().getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).apply {
                setPrimaryClip(ClipData.newPlainText(
                        ClipDescription.MIMETYPE_TEXT_PLAIN,
                        "수식: ${subWinTV.text}"
                ))
            }
        }

        piBT.setOnClickListener {
            inputVal(piBT.text.toString()[0])
        }
        navIBT.setOnClickListener {
            Navigation.findNavController(it).navigate(R.id.navigation_settings)
        }
        histIBT.setOnClickListener{
            // Ignored while the show animation runs, so taps are not queued on top of a running
            // transition.
            if (!histShowAnim.isRunning) {
                setHistShow(!setting.histShow)
            }
        }
        iHistIBT.setOnClickListener{
            setHistShow(true)
        }
        moreIBT.setOnClickListener{
            // Both directions are checked, because starting one animator while the other runs
            // would make them fight over the same weights.
            if (!extShowAnim.isRunning && !extHideAnim.isRunning) {
                setOprExt(!setting.oprExt)
            }
        }


        iMoreIBT.setOnClickListener{
            if (!extShowAnim.isRunning && !extHideAnim.isRunning) {
                setOprExt(!setting.oprExt)
            }
        }
        camOpenIBT.setOnClickListener {
            openCameraInputWindow()
        }

        camCloseIBT.setOnClickListener {
            finalCamera()
            camInputHideAnim.start()
        }

        camStateIBT.setOnClickListener {
        }

        camChargeBT.setOnClickListener {
            val builder = AlertDialog.Builder(ctx)

            builder.apply {
                this.setMessage(getString(R.string.str_ad_camera_charge_dialog)).apply {
                    this.setPositiveButton(
                        "O"
                    ) { _, _ ->
                        changeTextCredit((camState.credit + 1).toString())
                    }
                }.apply {
                    this.setNegativeButton(
                        "X"
                    ) { _, _ ->

                    }
                }
            }.create().show()
        }

        camNotiOkBT.setOnClickListener {
            requireActivity().runOnUiThread {
                camNotiTV.text = camState.notiCount.toString()
            }
            camNotiLL.visibility = View.GONE
            // The state is switched to loading before the coroutine runs, so the notification
            // cannot be acted on twice.
            camState.option = CAM_LOADING
            // Launched on Main because the coroutine inflates and adds views. delay suspends
            // without blocking the UI thread.
            CoroutineScope(Dispatchers.Main).launch  {
                // Quotes and spaces are stripped before splitting on the literal "[[]]". The
                // indexes below expect at least two parts.
                val strToSp = camState.question.replace("'", "").replace(" ", "").split("[[]]")
                val sp = ctx.resources.getStringArray(R.array.split)
                val camVstring1 = LayoutInflater.from(ctx).inflate(R.layout.ad_cam_v_string, camInputMainLL, false)
                (camVstring1.findViewById<TextView>(R.id.tv_cam_v_string)).text = strToSp[0].replace("[[S|s]" + sp[0] +"]", "+")
                // Replaces the first child, and after 500 ms the first string is added. The second
                // string follows after another 500 ms, so they appear one after the other.
                camInputMainLL.removeViewAt(0)
                delay(500)
                camInputMainLL.addView(camVstring1)

                val camVstring2 = LayoutInflater.from(ctx).inflate(R.layout.ad_cam_v_string, camInputMainLL, false)
                (camVstring2.findViewById<TextView>(R.id.tv_cam_v_string)).text = strToSp[1].replace("[[S|s]" + sp[1] +"]", "+")
                (camVstring2.findViewById<TextView>(R.id.tv_cam_v_string)).setBackgroundColor(Color.LTGRAY)
                delay(500)
                camInputMainLL.addView(camVstring2)
            }
        }
        camNotiNoBT.setOnClickListener {
        }

        // Animation

        extShowAnim.addUpdateListener {
            moreIBT.visibility = View.GONE
            iMoreIBT.visibility = View.VISIBLE
            // The space and the equals key share weights that add up to 1, so the row grows one as
            // it shrinks the other.
            val weight = it.animatedValue as Float
            (spaceTV.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight
                spaceTV.layoutParams = this
            }
            val weight1 = 1f - weight
            equBT.setPadding(
                0, 0,
                (equBT.paddingRight * weight1).roundToInt(),
                (equBT.paddingBottom * weight1 * 0.5f).roundToInt()
            )
            (equBT.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight1
                equBT.layoutParams = this
            }

            // The extra operator buttons are shown as soon as the expand starts. The collapse
            // hides them only at its end.
            piBT.visibility = View.VISIBLE
            squareBT.visibility = View.VISIBLE
            rootBT.visibility = View.VISIBLE
            factBT.visibility = View.VISIBLE
            modBT.visibility = View.VISIBLE
        }
        extHideAnim.addUpdateListener {
            iMoreIBT.visibility = View.GONE
            moreIBT.visibility = View.VISIBLE
            val weight1 = it.animatedValue as Float
            val weight = 1f - weight1
            (spaceTV.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight
                spaceTV.layoutParams = this
            }
            (equBT.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight1
                equBT.layoutParams = this
            }
            equBT.setPadding(0, 0, 0, (equBT.paddingBottom*weight1).roundToInt())
        }

        extHideAnim.addListener( object : Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationEnd(anim: Animator) {
                // Hidden only after the collapse finishes, so the buttons stay on screen while the
                // space shrinks.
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

        histShowAnim.addUpdateListener {
            // The history list and its spacer weights add up to 1.
            val weight = it.animatedValue as Float
            (histLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight
                histLL.layoutParams = this
            }
            (spaceHistTV.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = 1f - weight
                spaceHistTV.layoutParams = this
            }
        }

        histHideAnim.addUpdateListener {
            // The animator runs upward, so the value is inverted to shrink the list.
            val weight = 1f - (it.animatedValue as Float)
            (histLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight
                histLL.layoutParams = this
            }
            (spaceHistTV.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = 1f - weight
                spaceHistTV.layoutParams = this
            }
        }



        animHideWin.addUpdateListener {
            val alpha = it.animatedValue as Float
            // The overlay fades from fully opaque to transparent.
            mainWinOverLL.alpha = 1f - alpha
        }
        animHideWin.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationEnd(anim: Animator) {
                // GONE after the fade, so the overlay stops taking touches and space.
                mainWinOverLL.visibility = View.GONE
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })


        editResultShowAnim.addUpdateListener {
            (editResultLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = it.animatedValue as Float
                editResultLL.layoutParams = this
            }
        }
        editResultHideAnim.addUpdateListener {
            (editResultLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = it.animatedValue as Float
                editResultLL.layoutParams = this
            }
        }
        adsShowAnim.addUpdateListener {
            val weightS = it.animatedValue as Float
            val weight = 1f - weightS
            (adsLL.layoutParams as LinearLayout.LayoutParams).apply {
                // The ads weight is scaled by 3 against the menu row's complement. Full show gives
                // ads 3 and menu 0.
                this.weight = weightS*3
                // Made visible on every frame, because the hide animation leaves the ads
                // INVISIBLE.
                adsLL.visibility = View.VISIBLE
                adsLL.layoutParams = this
            }
            (menuBtnsLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight
                menuBtnsLL.layoutParams = this
            }
        }
        adsHideAnim.addUpdateListener {
            val weightS = it.animatedValue as Float
            val weight = 1f - weightS
            (adsLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight*3
                adsLL.layoutParams = this
            }
            (menuBtnsLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weightS
                menuBtnsLL.layoutParams = this
            }
        }
        adsHideAnim.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationEnd(anim: Animator) {
                // INVISIBLE rather than GONE, so the view still takes part in layout and keeps its
                // size for the global-layout measurement.
                adsLL.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })
        camInputShowAnim.addUpdateListener {
            val weightS = it.animatedValue as Float
            val weight = 1f - weightS
            (camInputUpSpaceLL.layoutParams as LinearLayout.LayoutParams).apply {
                // The upper spacer and the main panel weights add up to 1.
                this.weight = weightS
                camInputUpSpaceLL.layoutParams = this
                camInputUpSpaceLL.visibility = View.VISIBLE
            }
            (camInputMainLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight
                camInputMainLL.layoutParams = this
            }
        }
        camInputHideAnim.addUpdateListener {
            val weightS = it.animatedValue as Float
            val weight = 1f - weightS
            (camInputUpSpaceLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weightS
                camInputUpSpaceLL.layoutParams = this
            }
            (camInputMainLL.layoutParams as LinearLayout.LayoutParams).apply {
                this.weight = weight
                camInputMainLL.layoutParams = this
            }
        }
        camInputShowAnim.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationEnd(anim: Animator) {
                // The camera is opened only after the panel has fully expanded.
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
                // finalCamera also runs from the close button before this animation starts, so it
                // can run twice for one close.
                finalCamera()
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })


        return root
    }

}
