package com.jalteria.bcalculator.ui.home

import android.text.TextWatcher
import android.widget.EditText
import androidx.fragment.app.Fragment
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.pow
import kotlin.math.sqrt

class HomeFragment : Fragment() {

    //Global Variables

    private lateinit var mainWinTW: TextWatcher
    private lateinit var mainWinET : EditText

    private val pi = BigDecimal("3.14159265358979323846264338328")
    private val maxPrecision = 30
    private val maxE = 99

    private var afterEqual = false

    private var changePos = -1
    private var showResult = false
    private var error = ERROR.NONE


    // operations

    private fun insertChar(s : String){
        // After "=", typing a digit or π starts a fresh entry. The watcher is detached so clearing
        // the field does not trigger it.
        if (afterEqual && (isDigit(s) || s =="π")) {
            mainWinET.removeTextChangedListener(mainWinTW)
            mainWinET.setText("")
            mainWinET.addTextChangedListener(mainWinTW)
        }
        afterEqual = false
        val st: Int = mainWinET.selectionStart
        val en: Int = mainWinET.selectionEnd
        val orgStr = mainWinET.text.toString()
        val aftStr = deleteChar(st, en, orgStr)

        val fStr: String = aftStr.substring(0, st);
        val lStr: String = aftStr.substring(st, aftStr.length);
        val str = "$fStr$s$lStr"

        // Caret position just after the inserted text. It is applied once setText re-triggers the
        // watcher.
        changePos = st + s.length
        mainWinET.setText(str)
    }


    private fun getDecimalPattern(value: BigDecimal): String {
        // Grouped integer part plus one "0" per scale digit, so scale 3 gives "###,##0.000" and
        // the shown decimals always match the scale.
        var dPattern = "###,##0"
        if (value.scale() > 0) {
            dPattern += "."
            for (i in 0 until  value.scale()) {
                dPattern += "0"
            }
        }
        return dPattern
    }


    private fun reformLongValue(value: BigDecimal): VALUE {
        val v : VALUE = VALUE()
        // Rounds to exactly maxPrecision (30) significant digits. A 40-digit integer has precision
        // 40 and scale 0, so the new scale is 30 - 40 + 0 = -10.
        val dec = value.setScale(maxPrecision - value.precision() + value.scale(), RoundingMode.HALF_EVEN)
        v.dec = dec
        if (v.dec.scale() < 0) {
            // A negative scale means the value is too wide to show in full, so it switches to
            // scientific form. With scale -10 the exponent is 30 + 10 - 1 = 39, the power of ten
            // of a 40-digit integer.
            val exp = maxPrecision - v.dec.scale() - 1
            // Exponents beyond ±99 are reported as LARGEVAL and the value is reset to zero.
            if ((exp > maxE) || (exp < -maxE )) {
                error = ERROR.LARGEVAL
                initValue(v)
                return v
            }
            val valStr: String
            // Dividing by 10^exp leaves a mantissa in [1, 10), kept to 29 decimals.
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


    private fun getResult(equ: EQUATION, opr: String, value: BigDecimal) {
        when (opr) {
            "+", "" -> equ.result.dec = equ.result.dec.add(value)
            "-" -> equ.result.dec = equ.result.dec.subtract(value)
            "×" -> {
                // A zero operand short-circuits to plain zero rather than a zero carrying a scale.
                if ((equ.result.dec != BigDecimal.valueOf(0L)) && (value != BigDecimal.valueOf(0L))) {
                    equ.result.dec = equ.result.dec.multiply(value)
                }else {
                    equ.result.dec = BigDecimal.valueOf(0L)
                }
            }
            "÷" -> {
                if (value == BigDecimal.valueOf(0L)) {
                    error = ERROR.DIVIDE0
                } else {
                    equ.result.dec = equ.result.dec.divide(value, maxPrecision - 1, RoundingMode.HALF_EVEN)
                    equ.result.dec = equ.result.dec.stripTrailingZeros()
                }
            }
            "m" -> {
                if (value == BigDecimal.valueOf(0L)) {
                    error = ERROR.DIVIDE0
                } else {
                    equ.result.dec = equ.result.dec.remainder(value)
                }
            }
            "^" -> {
                // Integer digits times the exponent estimates the result's decimal exponent. Above
                // 308 the Double power would overflow, so it is flagged instead of computed.
                if ((equ.result.dec.precision() - equ.result.dec.scale()) * value.toDouble() > 308.0) {
                    error = ERROR.LARGEVAL
                } else {
                    // The power goes through Double, so the result carries only Double precision.
                    var tstr = equ.result.dec.toDouble().pow(value.toDouble()).toString()
                    equ.result.dec = BigDecimal(tstr)
                }
            }
        }
        equ.result.str = ""
        // Values with more than 30 significant or integer digits are reformatted as scientific
        // text. Everything else goes through the normal formatter.
        if (equ.result.dec.precision() > maxPrecision || equ.result.dec.precision() - equ.result.dec.scale() > maxPrecision) {
            equ.result = reformLongValue(equ.result.dec)
        }else {
            setValue(equ.result)
        }
        if (opr != "") {
            showResult = true
        }
    }


    private fun getPerResult(equ: EQUATION, opr: String, value: BigDecimal, minus: Boolean = false) {
        var res : BigDecimal =  BigDecimal.valueOf(1L)
        val valOfPer = value.divide(BigDecimal.valueOf(100),maxPrecision - 1, RoundingMode.HALF_EVEN)
        when(opr) {
            "" -> res = res.multiply(valOfPer)
            "+" -> res = res.add(valOfPer)
            "-" -> res = res.subtract(valOfPer)
            "×" ->res = res.multiply(valOfPer)
            "÷" -> {
                if (valOfPer == BigDecimal.valueOf(0L)) {
                    error = ERROR.DIVIDE0
                }else {
                    res = res.divide(valOfPer,  maxPrecision - 1, RoundingMode.HALF_EVEN)
                }
            }
        }
        // An empty opr means a standalone percent that is added to the result as value/100.
        // Otherwise the result is scaled by a factor: 200 with "+" and 10 gives 200 × 1.1 = 220.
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


    private fun getFactResult(equ: EQUATION, opr: String, value: VALUE, minus: Boolean = false) {
        var res: BigDecimal =  BigDecimal.valueOf(1)
        // intValue drops any fraction, and inputs below 2 leave res at 1.
        for (i in value.dec.intValue() downTo 2 ) {
            res = res.multiply(BigDecimal.valueOf(i.toLong()))
        }
        if (minus) {
            res = res.multiply(BigDecimal.valueOf(-1))
        }
        getResult(equ, opr, res)
    }

    private fun getRootResult(equ: EQUATION, preValue: BigDecimal, opr: String, value: BigDecimal) {
        // A negative radicand sets SQRTN and leaves the result untouched.
        if (value < BigDecimal.valueOf(0)) {
            error = ERROR.SQRTN
            return
        }
        val sqrt = sqrt(value.toDouble())
        // The root multiplies the preceding coefficient preVal, so preVal of 2 and value 9 give 6.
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


    private fun isDigitOnlyText(sStr: String): Boolean {
        if (sStr == "") {
            return false
        }
        var dChar = ""
        for (i in  sStr.indices) {
            val c = getChar(i, sStr)
            // A minus is accepted only at index 0, and a dot only right after a digit.
            if (!isDigit(c) && !(i == 0 && c=="-") && !(isDigit(dChar) && c==".") ) {
                return false
            }
            dChar = c
        }
        return true
    }


    private fun setValue(value: VALUE, eov: Boolean =true ){
        // A lone minus sign is mid-entry text and is left as is.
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
        // Keeps "-0" visible while a negative number is still being typed.
        if (minus && value.dec == BigDecimal.valueOf(0L)) {
            value.str = "-0"
        }
        // Keeps a trailing dot while the user is starting a fraction.
        if (value.isFrac && value.dec.scale() == 0) {
            value.str += "."
        }
    }


    private fun calculate(value: VALUE, equ: EQUATION ,opr: String, lastValStr: String = "",
                          lastResult: BigDecimal = BigDecimal.valueOf(0L),
                          lastOpr: String = "", preVal: BigDecimal = BigDecimal.valueOf(0),
                          showVal: Boolean = true, eov: Boolean = true) {
        setValue(value,eov)
        if (showVal) {
            equ.str += value.str
        }
        // Power binds tighter, so lastValStr is raised first. The pending lastOpr is then applied
        // between lastResult and that power, e.g. 2 + 3^2 gives 2 + 9.
        if (opr == "^" && lastOpr != "") { // power binds tighter than the pending operator
            var tempVal = EQUATION()
            tempVal.result.str = lastValStr
            setValue(tempVal.result)
            getResult(tempVal, "^", value.dec)
            equ.result.dec = lastResult
            getResult(equ, lastOpr, tempVal.result.dec)
        }else if (opr == "√") { // sqrt operator
            getRootResult(equ, preVal, lastOpr, value.dec)
        }else{
            getResult(equ, opr, value.dec)
        }
    }

}
