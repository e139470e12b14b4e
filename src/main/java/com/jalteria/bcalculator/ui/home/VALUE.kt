/*
 * Pairs a BigDecimal that defaults to zero with a string and an isFrac flag, all mutable.
 */
package com.jalteria.bcalculator.ui.home

import java.math.BigDecimal

data class VALUE(var dec: BigDecimal = 0.toBigDecimal(),
                 var str: String = "",
                 var isFrac: Boolean = false)
