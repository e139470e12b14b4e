/*
 * Mutable data holder pairing a VALUE result with a string, an integer offset and the hasOpt flag,
 * each with a default.
 */
package com.jalteria.bcalculator.ui.home

data class EQUATION(var result: VALUE = VALUE(),
                    var str: String = "",
                    var offset: Int = 0,
                    var hasOpt: Boolean = false)
