package com.jalteria.bcalculator.ui.home

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.jalteria.bcalculator.History
import com.jalteria.bcalculator.MainActivity
import com.jalteria.bcalculator.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    private lateinit var mainWinET: EditText
    private lateinit var mainWinOverET: EditText
    private lateinit var mainWinTW: TextWatcher

    private lateinit var subWinTV: TextView

    // Default Variable
    private var braChar = "("

    var level = 0
        private set
    private var changePos = -1
    private var lastValueStr = ""
    private var lastOperator = ""
    private var lastChildEquStr = ""
    private var showResult = false
    private var editResultShow: Boolean = false
    private var afterEqual = false
    private var error = ERROR.NONE

    // History
    private lateinit var ctx: Context
    private var histories = mutableListOf<History>()
    private lateinit var histIBT: ImageButton
    internal val maxNumHistories = 5

    // Ad
    private var camCreditFree = 0
    private var camNotiCredit = false
    private var camCreditCharged = 0

    private var camOpened = false
    private var camReady = false

    /**
     * Returns false in every case so the EditText still handles the touch and moves its cursor.
     */
    private fun onMainWinTouch(v: View, ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (this.camOpened) this.closeCamera()

            // Character index at the touched position
            var layout = mainWinET.layout
            val x = ev.x + mainWinET.scrollX
            // Only the first line is used, since the expression is treated as a single line.
            val line = 0
            var offset = layout.getOffsetForHorizontal(line, x)

            // A touch inside the text maps to the character before the returned offset; past the
            // line end the offset is left as is.
            if (offset > 0 && x <= layout.getLineMax(line)) {
                offset--
            }

            // Update brackets
            val rawStr = mainWinET.text.toString()

            // The character left of the cursor and its bracket depth decide whether the bracket
            // key inserts "(" or ")".
            val tapChar = getChar(offset-1, rawStr)
            val rightChar = getChar(offset, rawStr)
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
     * Clears the sub window, main text, repeat state and bracket key, so the next "=" starts
     * fresh.
     */
    private fun onClearClick(v: View) {
        this.reloadCenterAds()

        // Reset Sub Window
        subWinTV.text = ""
        braChar = "("

        // Reset Main Window
        changePos = 0
        // setText triggers the text watcher, which recalculates for the empty input.
        mainWinET.setText("")
        subWinTV.text = ""
        lastOperator = ""
        lastValueStr = ""
        afterEqual = false
    }

    /**
     * braChar is switched between "(" and ")" by the touch handler to match the bracket depth at
     * the cursor.
     */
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

    private fun onEqualClick(appBase: ViewGroup?, histAddAnim: ValueAnimator, editResultShowAnim: ValueAnimator, v: View) {
        // Errors are only reported here; the result step below still runs when showResult is set.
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

        // After a previous "=", pressing "=" again repeats the last operator and operand on the
        // result; a bare value repeats as multiplication, while factorial, root and "m" results
        // are not repeated.
        if (this.afterEqual) {
            // Throws if lastValueStr is empty, so it must hold a value whenever afterEqual is
            // true.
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
            // Closes every still-open bracket before re-parsing, e.g. level 2 with "(1+(2" becomes
            // "(1+(2))".
            if (this.level > 0) {
                for (i in (0..this.level-1).reversed()) {
                    equStr += ")"
                }
                equStr = parseEquation(equStr).str
            }

            if (this.lastChildEquStr != "") equStr = this.removeOutsideBrackets(equStr)

            // The watcher is detached while the result is written so that this programmatic change
            // is not handled as user input.
            mainWinET.removeTextChangedListener(mainWinTW)
            mainWinET.setText(result)
            mainWinET.addTextChangedListener(mainWinTW)
            mainWinET.setSelection(result.length)

            subWinTV.text = equStr

            this.showResult = false
            // Only a fresh result is recorded in history; repeated "=" presses stay out of the
            // list.
            if (!this.afterEqual) {
                val newHist = History(0, equStr, result)

                // The id is taken before the list is trimmed, so it ranges from 0 to
                // maxNumHistories.
                val newHistoryId = this.histories.size
                // Storage runs on an IO coroutine while the in-memory list is updated right away
                // on the calling thread.
                CoroutineScope(Dispatchers.IO).launch {
                    addHistoryEntry(newHistoryId, this@HomeFragment, newHist)
                }

                // Keeps at most maxNumHistories entries by dropping the oldest first, e.g. a sixth
                // result removes index 0.
                if (newHistoryId == this.maxNumHistories) {
                    histories.removeAt(0)
                }
                histories.add(newHist)

                // The overlay text and add animation run only while the history button is hidden.
                if (histIBT.visibility == View.GONE) {
                    mainWinOverET.setText(result)
                    histAddAnim.start()
                }
                this.setHistoryBtns()
            }

            // Set after the history check so that the next "=" counts as a repeat and is not added
            // again.
            this.afterEqual = true

            if (!this.editResultShow) {
                editResultShowAnim.start()
                this.editResultShow = true
            }
        }
    }

    /**
     * The stored entries are cleared on an IO coroutine while the shown list is emptied at once.
     */
    private fun onClearHistoryClick(v: View) {
        CoroutineScope(Dispatchers.IO).launch {
            clearStoredHistories(this@HomeFragment)
        }
        this.histories.clear()
        this.setHistoryBtns()
    }

    /**
     * History entries cannot be entered while the camera is open.
     */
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
     * Sharing only happens once a result exists, as "expression=result".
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
     * Resumes a prepared camera, otherwise prepares it first.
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

    /**
     * With the credit notice showing, this button plays the rewarded ad instead of asking for
     * camera permission.
     */
    private fun onCamPermissionClick(v: View) {
        if (camNotiCredit) {
            showCamRewardedAd()
        } else {
            requestCamPermission()
        }
    }

    /**
     * When the credit notice is closed, the camera is prepared if any free or charged credit is
     * left, otherwise it is closed.
     */
    private fun onCamNotiCloseClick(v: View) {
        if (camNotiCredit) {
            if (camCreditFree + camCreditCharged > 0) this.readyCamera()
            else closeCamera()
        } else {
            closeCamera()
        }
    }

    /**
     * Both animators drive the same button layout update.
     */
    private fun onOprExtAnimUpdate(animator: ValueAnimator) {
        this.animateExtBtns(animator)
    }

    private fun onHistAnimUpdate(animator: ValueAnimator) {
        this.animateExtBtns(animator)
    }
}
