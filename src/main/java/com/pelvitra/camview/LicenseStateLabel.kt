/*
 * Returns the fixed label string "Ouvrir" on every call, ignoring all state.
 */
package com.pelvitra.camview

internal object LicenseStateLabel : () -> String {
    override fun invoke() = "Ouvrir"
}
