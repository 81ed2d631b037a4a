/*
 * Supplies the fixed label text "Ouvrir" each time it is invoked.
 */
package com.pelvitra.camview

internal object Page3Open53 : () -> String {
    override fun invoke() = "Ouvrir"
}
