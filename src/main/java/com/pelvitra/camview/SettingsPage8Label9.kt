package com.pelvitra.camview

/**
 * Fixed French label; every call returns this same string unchanged.
 */
internal object SettingsPage8Label9 : () -> String {
    override fun invoke() = "Afficher"
}
