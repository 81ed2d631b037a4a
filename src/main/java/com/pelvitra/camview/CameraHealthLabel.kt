/*
 * Supplies the fixed label text "Ouvrir" each time it is invoked.
 */
package com.pelvitra.camview

internal object CameraHealthLabel : () -> String {
    override fun invoke() = "Ouvrir"
}
