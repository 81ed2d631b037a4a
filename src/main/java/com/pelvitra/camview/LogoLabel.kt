/*
 * Supplies the fixed label text "Afficher" each time it is invoked.
 */
package com.pelvitra.camview

internal object LogoLabel : () -> String {
    override fun invoke() = "Afficher"
}
