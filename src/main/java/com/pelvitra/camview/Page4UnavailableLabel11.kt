/*
 * Supplies the fixed label "Non disponible sur Google TV" on each call.
 */
package com.pelvitra.camview

internal object Page4UnavailableLabel11 : () -> String {
    override fun invoke() = "Non disponible sur Google TV"
}
