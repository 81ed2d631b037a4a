/*
 * Returns the fixed label string "Enregistrer" on every call, ignoring all state.
 */
package com.pelvitra.camview

internal object DiagnosticLogLabel : () -> String {
    override fun invoke() = "Enregistrer"
}
