package com.pelvitra.camview

/**
 * Fixed French label; every call returns this same string unchanged.
 */
internal object SettingsPage7Label3 : () -> String {
    override fun invoke() = "Ouvrir"
}
