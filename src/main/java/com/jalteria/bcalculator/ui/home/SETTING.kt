/*
 * Holds three mutable Boolean settings, oprExt, histShow and darkMode, all of which default to
 * true.
 */
package com.jalteria.bcalculator.ui.home

data class SETTING(var oprExt: Boolean = true,
                   var histShow: Boolean = true,
                   var darkMode: Boolean = true)
