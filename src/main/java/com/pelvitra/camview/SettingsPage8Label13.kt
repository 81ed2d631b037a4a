package com.pelvitra.camview

/**
 * Same text as other "Ouvrir" labels, kept as its own object.
 */
internal object SettingsPage8Label13 : () -> String {
    override fun invoke() = "Ouvrir"
}
