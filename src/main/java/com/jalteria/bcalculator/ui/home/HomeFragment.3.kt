package com.jalteria.bcalculator.ui.home

import android.widget.TextView
import androidx.fragment.app.Fragment
import java.math.BigDecimal

class HomeFragment : Fragment() {
    private var level = 0
    private lateinit var subWinTV: TextView
    private var error = ERROR.NONE
    private var showResult = false
    private var braChar = "("
    private var changePos = -1
    private var lastValueStr = ""
    private var lastOperator = ""
    private var lastChildEquStr = ""
    private val maxFact: BigDecimal

    // Apply the result of a child equation (a bracket) to equ
    private fun calculateE(child: EQUATION, minus: Boolean, equ: EQUATION, opr: String, lastValStr: String,
                           lastResult: BigDecimal, lastOpr: String, preVal: BigDecimal) {
        // Empty bracket
        if (getChar(child.str.length - 1, child.str) == "(")
            return

        if (minus)
            child.result.dec = child.result.dec * BigDecimal.valueOf(-1)

        // Power binds tighter than the pending operator. For 2+3^(2), lastValStr "3" is raised to
        // 9 first, then lastResult 2 is combined with "+" to give 11.
        if (opr == "^" && lastOpr != "") {
            // The power binds to the last value first, then the pending operator is applied
            val equation = EQUATION()
            equation.result.str = lastValStr
            setValue(equation.result)
            getResult(equation, "^", child.result.dec)
            // Rolls equ back to the result it had before the last value, so lastOpr is not applied
            // twice.
            equ.result.dec = lastResult
            getResult(equ, lastOpr, equation.result.dec)
        } else if (opr == "√") {
            // preVal is the coefficient written before √, for example 1 for a bare √ or -1 for
            // "-√".
            getRootResult(equ, preVal, lastOpr, child.result.dec)
        } else {
            getResult(equ, opr, child.result.dec)
        }
    }

    /**
     * Only the end of the string uses the cached level. Any other position recounts the brackets
     * before pos, so "(2+(3" at pos 5 gives 2.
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
     * ")" is allowed only while a "(" is still open and the last character ends an operand.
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

    /**
     * A trailing number with no operator after it still has to be folded into the result.
     */
    private fun processRemainingValue(value: VALUE, equ: EQUATION, lastOpr: String) {
        if (value.str != "") {
            setValue(value, false)
            equ.str += value.str
            getResult(equ, lastOpr, value.dec)
        }
    }

    /**
     * Parses one level of the expression and calls itself for each bracketed part. Characters
     * inside brackets are gathered into childEqu and parsed only when the matching ")" arrives.
     * offset is where this text starts in the top-level string, so offset + idx can be compared
     * with changePos.
     */
    private fun parseEquation(sEqu: String, offset: Int = 0): EQUATION {
        // The returned EQUATION carries both the normalised text in str and the running result.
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
        var preValue = ""
        var prePreOpt = ""

        // hasBrackets counts "(" and hasUnclosedBrackets counts matched ")". While the first is
        // larger, characters belong to the child equation.
        var hasUnclosedBrackets = 0
        var hasBrackets = 0

        // The char before the last suffix operator
        var sufOptForComma = ""

        // Whether the child brackets has minus sign
        var hasChildMinus = false
        var needChange = false
        var isVisibleChildBrackets = true
        // Number of digits after the decimal point
        var numberOfFraction = 0

        var idx = 0
        while (idx < equLen) {
            var isNormalOperation = true
            val pos = idx + 1
            var mch = getChar(idx, sEqu)
            val prevChar = lastChar

            val hasLeftBracket = enableRightBracket(lastChar, level)

            // A "." followed by a non-digit is dropped, so "5.+" becomes "5+". This is skipped at
            // changePos, where the point is being moved.
            if (lastChar == "." && hasBrackets == hasUnclosedBrackets &&
                equ.offset + idx != changePos &&    // not .2÷
                !isDigit(mch)
            ) {
                value.str = deleteLastChar(value.str)
                value.isFrac = false
            }

            if (mch != "(" && mch != ")") {   // mch is not bracket

                // Top-level characters only. Anything inside an open bracket goes to the else
                // branch at the end.
                if (hasBrackets <= hasUnclosedBrackets) {    // No brackets
                    // Only "m" of "mod" acts as the operator. Its remaining letters are skipped.
                    if (mch == "o" || mch == "d") {     // rest of "mod"
                        idx = pos
                        continue
                    }

                    if (isDigit(mch) || mch == "π") {    // digit
                        // A digit after a suffix operator that followed a number, such as 5!3,
                        // gets an implicit ×.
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

                        // π right after "." is not appended to the number.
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

                        // A "-" before any number starts a negative value rather than acting as an
                        // operator.
                        if (equ.str == "" && mch == "-" && value.str == "") {
                            // Minus sign of the first number
                            value.str += "-"
                        } else if (value.str != "-") {
                            // true if the new operator is not appended
                            var keepLastOpt = false

                            // With no value in between, a second operator replaces the first,
                            // unless it sits at changePos.
                            if (isOperator(lastChar, sEqu, idx - 3) && value.str == "") {
                                // Two operators in a row: the new one replaces the last one
                                if (changePos == equ.offset + idx) {
                                    keepLastOpt = true
                                } else if (lastChar == "m") {
                                    // "mod" is three characters in equ.str, so all three are
                                    // removed.
                                    equ.str = deleteChar(equ.str.length - 3, equ.str.length, equ.str)
                                } else {
                                    equ.str = deleteLastChar(equ.str)
                                }
                            } else {
                                // An operator right after √ means the root had no operand. The √
                                // is removed and its coefficient becomes the value again, with the
                                // operator from before √ restored.
                                if (lastChar == "√") {
                                    equ.str = deleteLastChar(equ.str)
                                    value.str = preVal.toString()

                                    lastOpt = prePreOpt
                                    isNormalOperation = false
                                }

                                // The result and text before this value are saved. A later ^ needs
                                // them in tempBD and preValue to undo the last step.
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
                                equ.hasOpt = true
                                tempBD = dec
                                preValue = str
                            }

                            // While value is only "-", the operator is not written. The sign is
                            // still waiting for its number.
                            if (!keepLastOpt && equ.str != "" && value.str != "-") {
                                equ.str += if (mch == "m") "mod" else mch
                                prePreOpt = lastOpt
                                lastOpt = mch
                            }
                        }
                        lastChar = mch
                    } else if (mch == ".") {    // decimal point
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

                        // A second "." does not add a point. At changePos it moves the existing
                        // point instead, and numberOfFraction gives the point's place.
                        if (!value.isFrac) {
                            value.str += "."
                            value.isFrac = true
                            numberOfFraction = 0
                        } else {
                            // Move the decimal point to the change position
                            if (numberOfFraction > 0 &&
                                equ.offset + idx == changePos - 1
                            ) {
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
                                    // Percent applies to the number just typed or to the closed
                                    // bracket. A repeated % is ignored.
                                    if (value.str != "") { // 14%
                                        setValue(value)
                                        equ.str += "${value.str}%"

                                        // Only the final character records lastValueStr, so a % in
                                        // the middle of the text leaves it unchanged.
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
                                            // setValue may rewrite value.str, so the typed text is
                                            // restored when the factorial is refused.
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
                                if (lastChar != "√") {
                                    if (lastChar == ")") {
                                        equ.str += "√"

                                        if (idx == sEqu.length - 1)
                                            lastValueStr = "${childEqu.result.str}√"

                                        // A bracket before √ becomes the coefficient, negated when
                                        // the bracket carried a leading minus.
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

                                            // A lone "-" before √ means a coefficient of -1.
                                            preVal = if (value.str == "-") {
                                                BigDecimal.valueOf(-1)
                                            } else {
                                                value.dec
                                            }
                                        } else {
                                            equ.str += "√"

                                            if (idx == sEqu.length - 1)
                                                lastValueStr = "√"
                                            // A bare √ has an implied coefficient of 1.
                                            preVal = BigDecimal.valueOf(1)
                                        }
                                        initValue(value)
                                    }

                                    prePreOpt = lastOpt
                                    lastOpt = "√"
                                }
                                lastChar = mch
                            }

                            else -> {
                                if (mch == "," && (isSufOperator(lastChar) || lastChar == ")")) {
                                    equ.str += "×"
                                    lastOpt = "×"
                                }
                                lastChar = mch
                            }
                        }
                    }
                } else {    // has brackets, may be child-equation
                    // Parsing of the bracket contents waits until it closes, so only the raw text
                    // is collected here.
                    childEqu.str += mch
                    lastChar = mch
                }
            } else if (hasLeftBracket) {    // a right bracket closes the child-equation
                hasUnclosedBrackets++

                if (hasUnclosedBrackets == hasBrackets) {
                    // The child text is reparsed, and its offset keeps changePos comparisons
                    // aligned with the top-level string.
                    childEqu = parseEquation(childEqu.str, childEqu.offset)

                    // Brackets around a single plain number, such as (5), are removed. The "("
                    // already written is deleted and no ")" is added.
                    if (!childEqu.hasOpt && !hasChildMinus)
                        isVisibleChildBrackets = false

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

                // level follows only the top-level string. Nested calls have a non-zero offset and
                // leave it alone.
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
                if (hasBrackets > hasUnclosedBrackets) {
                    childEqu.str += mch
                } else {
                    // -(-6)×-8
                    if (lastChar == "-" && equ.str == "") {
                        equ.str += "-"
                        initValue(value)

                        hasChildMinus = true
                    } else if (!isDigit(lastChar) &&
                        lastChar != "," &&
                        lastChar != "." &&
                        lastChar != "π"
                    ) {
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
                                isTemp = false
                            )
                            initValue(value)
                        }

                        equ.str += "×"
                        lastOpt = "×"
                    }

                    equ.str += "("
                    // This position is where the child's text starts in the parent string.
                    childEqu.offset = equ.offset + equ.str.length
                }

                if (equ.offset == 0)
                    level++

                hasBrackets++
                lastChar = mch
            }

            if (isSufOperator(lastChar))
                sufOptForComma = prevChar

            idx = pos
        }

        // Brackets still open at the end, as in (8+2.6, are parsed as if closed, so a partial
        // input still shows a result.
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
        if (value.str != "") {
            calculate(value, equ, lastOpt, preValue, tempBD, prePreOpt, preVal, isTemp = false)
        }

        // The last operand and its operator are kept for later use. A bracket operand takes
        // priority over a plain value.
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

    private fun showResult(equStr: String) {
        // Any error hides the preview, whatever the parse set.
        if (error != ERROR.NONE) showResult = false

        if (showResult) {
            subWinTV.text = equStr
        } else {
            subWinTV.text = ""
        }
    }
}
