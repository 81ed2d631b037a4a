/*
 * Returns the fixed label string "Ouvrir" on every call, ignoring all state.
 */
package com.pelvitra.camview

internal object BackupLabel : () -> String {
    override fun invoke() = "Ouvrir"
}
