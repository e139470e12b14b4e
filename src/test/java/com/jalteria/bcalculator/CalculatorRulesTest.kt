package com.jalteria.bcalculator

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules of the parser, the result format and the errors, typed on the keypad. */
@RunWith(RobolectricTestRunner::class)
class CalculatorRulesTest {
    /**
     * JUnit makes a new instance per test, so every test gets a fresh app with the extended row
     * shown for ^, √, !, m and π.
     */
    private val app = AppDriver().apply { tap(R.id.ibt_more) }

    /** Types keys after a clear and returns the main and the sub window. */
    private fun enter(keys: String): Pair<String, String> {
        // The leading clear keeps one case from running on into the next.
        app.type("C$keys")
        return app.main to app.sub
    }

    @Test
    fun implicitMultiplication() {
        assertEquals("(2+3)×4" to "20", enter("(2+3)4"))
        assertEquals("3!×2" to "12", enter("3!2"))
        assertEquals("2×π" to "6.283185307179586", enter("2π"))
    }

    @Test
    fun percentAloneAndAfterAnOperator() {
        assertEquals("50%" to "0.5", enter("50%"))
        // A percent after an operator is a share of the left side: 200+10% of 200 = 220.
        assertEquals("200+10%" to "220", enter("200+10%"))
    }

    @Test
    fun factorialUpToItsBound() {
        assertEquals("5!" to "120", enter("5!"))
        // 1000! shows no result; the main window only groups the number.
        assertEquals("1,000" to "", enter("1000!"))
    }

    @Test
    fun rootWithAndWithoutCoefficient() {
        assertEquals("√9" to "3", enter("√9"))
        // A number before the root multiplies it: 2×√9 = 6.
        assertEquals("2√9" to "6", enter("2√9"))
    }

    @Test
    fun powerBindsTighterThanPendingOperatorAndModComputes() {
        // 2+3^2 = 2+9 = 11.
        assertEquals("2+3^2" to "11", enter("2+3^2"))
        assertEquals("7mod3" to "1", enter("7m3"))
    }

    @Test
    fun danglingPointAndRepeatedOperatorsAreDropped() {
        assertEquals("5+1" to "6", enter("5.+1"))
        assertEquals("5×2" to "10", enter("5+×2"))
    }

    @Test
    fun equalsClosesOpenBrackets() {
        enter("(1+2=")
        // The sub window shows the expression with the bracket gone.
        assertEquals("3" to "1+2", app.main to app.sub)
    }

    @Test
    fun resultIsGroupedAndLongValuesGoScientific() {
        assertEquals("1,234,567" to "", enter("1234567"))
        // 12,345,678,901 × 10^12 = 1.2345678901×10^22, too long to show grouped.
        assertEquals("12,345,678,901×1,000,000,000,000" to "1.2345678901×10^22", enter("12345678901×1000000000000"))
    }

    @Test
    fun errorsShowTheirToastOnEquals() {
        enter("5÷0=")
        assertEquals(app.activity.getString(R.string.error_devide0), ShadowToast.getTextOfLatestToast())
        enter("√(-4)=")
        assertEquals(app.activity.getString(R.string.error_sqwrtn), ShadowToast.getTextOfLatestToast())
        enter("9^999=")
        // 9^999 is about 10^953, past the largest Double (about 1.8×10^308).
        assertEquals(app.activity.getString(R.string.error_largeval), ShadowToast.getTextOfLatestToast())
        // A zero written with a point, and a power or root with no Double value, are errors too.
        for ((keys, error) in listOf("8÷0.0=" to R.string.error_devide0, "7m0.0=" to R.string.error_devide0,
                "5÷0%=" to R.string.error_devide0, "-4^.5=" to R.string.error_sqwrtn,
                "0^(-1)=" to R.string.error_largeval, "√(171!=" to R.string.error_largeval)) {
            ShadowToast.reset()   // so a case that shows no toast can't pass on the one before it
            enter(keys)
            assertEquals(keys, app.activity.getString(error), ShadowToast.getTextOfLatestToast())
        }
    }
}
