/*
 * Supplies the fixed label text "Afficher" each time it is invoked.
 */
package com.pelvitra.camview

internal object Page3Show49 : () -> String {
    override fun invoke() = "Afficher"
}
