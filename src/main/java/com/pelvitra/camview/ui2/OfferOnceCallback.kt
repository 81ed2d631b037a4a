/*
 * Handles a numeric choice: 1 switches to the new interface, and any other value does nothing.
 */
package com.pelvitra.camview.ui2

import android.app.Activity

private class OfferOnceCallback(private val a: Activity) : (Int) -> Unit {
  override fun invoke(i: Int) {
    when (i) {
      1 -> UiSwitch.apply(a, true)     // essayer la nouvelle
      else -> { /* rester en classique */ }
    }
  }
}
