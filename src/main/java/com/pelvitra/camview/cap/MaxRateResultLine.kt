/*
 * Turns one max-rate result string into a display line prefixed with a bullet.
 */
package com.pelvitra.camview.cap

internal object MaxRateResultLine : (String) -> CharSequence {
    override fun invoke(r: String) = "• " + r
}
