package com.pelvitra.camview

/**
 * Fixed French label; every call returns this same string unchanged.
 */
internal object SettingsPage4Label3 : () -> String {
    override fun invoke() = "Lancer"
}
