/*
 * Defines four status constants: NONE and the error kinds DIVIDE0, SQRTN and LARGEVAL.
 */
package com.jalteria.bcalculator.ui.home

enum class ERROR{
    NONE,
    DIVIDE0,
    SQRTN,
    LARGEVAL,
}
