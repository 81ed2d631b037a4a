package com.pelvitra.camview

/**
 * Label provider returning the same fixed text on every call.
 */
internal object Page1Show19 : () -> String {
    override fun invoke() = "Afficher"
}
