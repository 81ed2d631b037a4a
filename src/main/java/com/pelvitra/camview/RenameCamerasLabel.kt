/*
 * Supplies the fixed label text "Ouvrir" each time it is invoked.
 */
package com.pelvitra.camview

internal object RenameCamerasLabel : () -> String {
    override fun invoke() = "Ouvrir"
}
