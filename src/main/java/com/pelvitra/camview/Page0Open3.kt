package com.pelvitra.camview

/**
 * Label provider returning the same fixed text on every call.
 */
internal object Page0Open3 : () -> String {
    override fun invoke() = "Ouvrir"
}
