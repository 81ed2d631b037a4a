package com.pelvitra.camview

internal object Page3Open25 : () -> String {
    /**
     * Label provider returning the same fixed text on every call.
     */
    override fun invoke() = "Ouvrir"
}
