/*
 * Empty ViewModel subclass that has no state or behaviour of its own.
 */
package com.jalteria.bcalculator.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

}
