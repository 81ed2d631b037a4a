/*
 * Returns the fixed label string "Lancer" on every call, ignoring all state.
 */
package com.pelvitra.camview

internal object AddCameraWizardLabel : () -> String {
    override fun invoke() = "Lancer"
}
